// Stand-in for androidx.wear.protolayout (not served by any registry here): the builders the tile
// calls. Each built element keeps what it was given, so a built tile can be read back.
package androidx.wear.protolayout

object ActionBuilders {
    interface Action

    class AndroidActivity(val packageName: String, val className: String) {
        class Builder {
            private var packageName = ""
            private var className = ""

            fun setPackageName(value: String) = apply { packageName = value }

            fun setClassName(value: String) = apply { className = value }

            fun build() = AndroidActivity(packageName, className)
        }
    }

    class LaunchAction(val androidActivity: AndroidActivity?) : Action {
        class Builder {
            private var activity: AndroidActivity? = null

            fun setAndroidActivity(value: AndroidActivity) = apply { activity = value }

            fun build() = LaunchAction(activity)
        }
    }
}

object ColorBuilders {
    class ColorProp(val argb: Int)

    fun argb(color: Int) = ColorProp(color)
}

object DimensionBuilders {
    interface ContainerDimension

    object ExpandedDimensionProp : ContainerDimension

    class DpProp(val value: Float) : ContainerDimension

    class SpProp(val value: Float)

    fun expand() = ExpandedDimensionProp

    fun dp(value: Float) = DpProp(value)

    fun sp(value: Float) = SpProp(value)
}

object LayoutElementBuilders {
    interface LayoutElement

    class FontStyle(val size: DimensionBuilders.SpProp?, val color: ColorBuilders.ColorProp?) {
        class Builder {
            private var size: DimensionBuilders.SpProp? = null
            private var color: ColorBuilders.ColorProp? = null

            fun setSize(value: DimensionBuilders.SpProp) = apply { size = value }

            fun setColor(value: ColorBuilders.ColorProp) = apply { color = value }

            fun build() = FontStyle(size, color)
        }
    }

    /**
     * The text is kept here as a plain String and maxLines as an Int. The public Text gives them
     * back as a StringProp and an Int32Prop.
     */
    class Text(val text: String, val maxLines: Int, val fontStyle: FontStyle?) : LayoutElement {
        class Builder {
            private var text = ""
            private var maxLines = 1
            private var fontStyle: FontStyle? = null

            fun setText(value: String) = apply { text = value }

            fun setMaxLines(value: Int) = apply { maxLines = value }

            fun setFontStyle(value: FontStyle) = apply { fontStyle = value }

            fun build() = Text(text, maxLines, fontStyle)
        }
    }

    class Column(val width: DimensionBuilders.ContainerDimension?, val contents: List<LayoutElement>) :
        LayoutElement {
        class Builder {
            private var width: DimensionBuilders.ContainerDimension? = null
            private val contents = ArrayList<LayoutElement>()

            fun setWidth(value: DimensionBuilders.ContainerDimension) = apply { width = value }

            fun addContent(value: LayoutElement) = apply { contents += value }

            fun build() = Column(width, contents.toList())
        }
    }

    class Box(
        val width: DimensionBuilders.ContainerDimension?,
        val height: DimensionBuilders.ContainerDimension?,
        val modifiers: ModifiersBuilders.Modifiers?,
        val contents: List<LayoutElement>,
    ) : LayoutElement {
        class Builder {
            private var width: DimensionBuilders.ContainerDimension? = null
            private var height: DimensionBuilders.ContainerDimension? = null
            private var modifiers: ModifiersBuilders.Modifiers? = null
            private val contents = ArrayList<LayoutElement>()

            fun setWidth(value: DimensionBuilders.ContainerDimension) = apply { width = value }

            fun setHeight(value: DimensionBuilders.ContainerDimension) = apply { height = value }

            fun setModifiers(value: ModifiersBuilders.Modifiers) = apply { modifiers = value }

            fun addContent(value: LayoutElement) = apply { contents += value }

            fun build() = Box(width, height, modifiers, contents.toList())
        }
    }
}

object ModifiersBuilders {
    class Clickable(val id: String, val onClick: ActionBuilders.Action?) {
        class Builder {
            private var id = ""
            private var onClick: ActionBuilders.Action? = null

            fun setId(value: String) = apply { id = value }

            fun setOnClick(value: ActionBuilders.Action) = apply { onClick = value }

            fun build() = Clickable(id, onClick)
        }
    }

    class Padding(val all: DimensionBuilders.DpProp?) {
        class Builder {
            private var all: DimensionBuilders.DpProp? = null

            fun setAll(value: DimensionBuilders.DpProp) = apply { all = value }

            fun build() = Padding(all)
        }
    }

    class Modifiers(val clickable: Clickable?, val padding: Padding?) {
        class Builder {
            private var clickable: Clickable? = null
            private var padding: Padding? = null

            fun setClickable(value: Clickable) = apply { clickable = value }

            fun setPadding(value: Padding) = apply { padding = value }

            fun build() = Modifiers(clickable, padding)
        }
    }
}

object ResourceBuilders {
    class Resources(val version: String) {
        class Builder {
            private var version = ""

            fun setVersion(value: String) = apply { version = value }

            fun build() = Resources(version)
        }
    }
}

object TimelineBuilders {
    /** A timeline of one entry, always shown. */
    class Timeline(val root: LayoutElementBuilders.LayoutElement) {
        companion object {
            fun fromLayoutElement(layout: LayoutElementBuilders.LayoutElement) = Timeline(layout)
        }
    }
}
