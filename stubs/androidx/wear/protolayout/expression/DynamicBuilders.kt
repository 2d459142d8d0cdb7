// Stand-in for androidx.wear.protolayout.expression (not served by any registry here): the
// complications library's classes name these types, and load once they exist.
package androidx.wear.protolayout.expression

class DynamicBuilders private constructor() {
    interface DynamicType

    interface DynamicString : DynamicType

    interface DynamicFloat : DynamicType
}
