/*
 * Builds the watch screen as one scrolling column of text views that is rebuilt from a list of
 * Item values on each render. render() asks items() for that list, which picks content from the
 * current Screen and from the recording state that now() merges from WatchRecorder and the phone's
 * last reported state. A one-second tick re-renders, and every tenth tick asks the phone link
 * whether the phone is reachable; the Bus callbacks also re-render. Phone commands are tracked by
 * a random id in pending, with a reply timeout, while watch recordings go through WatchRecorder
 * once the mic permission and a one-time notice are settled. Highlights and voice memos are built
 * from a snapshot of state and sent through the phone link.
 */
package com.garvanex.wear

import android.Manifest
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.text.format.DateFormat
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.garvanex.recording.WatchRecorder
import java.util.Date
import java.util.UUID

/**
 * The watch screen: starts a recording on the watch or asks the phone to
 * start one, drives the running recording, and takes highlights and voice
 * memos from the wrist.
 */
class MainActivity : Activity(), Bus.Listener {

    /**
     * All delayed work (tick, noReply, forgetStop, the splash fade) is posted on this main-thread
     * handler, so onDestroy can clear all of it with one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lazy, so these are built on first use from onCreate or a later callback rather than during
     * construction.
     */
    private val prefs by lazy { Prefs(this) }
    private val link by lazy { PhoneLink(this) }

    /**
     * Chosen through show(); items() also forces it back to HOME when a recording appears while
     * CHOOSE or NOTICE is open.
     */
    private var screen = Screen.HOME
    /**
     * Three states: null until the first reachability answer, then true or false. HOME warns only
     * on false, while CHOOSE enables the phone button only on true. command() also sets it to
     * false when a send fails.
     */
    private var reachable: Boolean? = null
    /**
     * Number of finished recordings still in the watch store. It is refreshed on resume and on
     * every bus change.
     */
    private var waiting = 0
    /**
     * Id of the phone command awaiting a reply. While it is set, the stop buttons and the phone
     * pause/resume button are disabled, and replies carrying any other id are ignored.
     */
    private var pending: String? = null
    private var message: String? = null
    /**
     * Set by the first stop tap and cleared by the second tap, by forgetStop after CONFIRM_MS, or
     * by show().
     */
    private var confirmingStop = false
    /**
     * Counts ticks for the reachability check. onResume resets it to 0 so the first tick checks
     * the phone at once.
     */
    private var ticks = 0
    /**
     * Last highlight result text. onChange clears the message only while it still equals this and
     * nothing is recording, so other messages survive the end of a recording.
     */
    private var markNotice: String? = null
    /**
     * State captured when the recognizer is launched, so the memo is placed at the moment speaking
     * began and not when the result arrived.
     */
    private var memoStart: MemoStart? = null
    /**
     * Kept so onDestroy can cancel the endlessly repeating rotation.
     */
    private var splashSpin: ObjectAnimator? = null

    private lateinit var column: LinearLayout

    private val tick = object : Runnable {
        override fun run() {
            // Post-increment means the check runs on ticks 0, 10, 20 and so on, which is about
            // every ten seconds at one tick per second.
            if (ticks++ % REACH_EVERY == 0) checkPhone()
            // Re-rendering each second is what advances the timer text.
            render()
            // Reposts itself; onPause removes it, so it runs only while the activity is resumed.
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Fires REPLY_MS after command() when neither a matching reply nor a send failure has come.
     * Clearing pending re-enables the disabled buttons.
     */
    private val noReply = Runnable {
        pending = null
        say(getString(R.string.no_reply))
    }

    /**
     * Drops the stop confirmation when no second tap arrives in time.
     */
    private val forgetStop = Runnable {
        confirmingStop = false
        render()
    }

    /**
     * HOME shows whatever recording exists. CHOOSE, NOTICE and MEMO_WARNING are prompts that lead
     * back to HOME.
     */
    private enum class Screen { HOME, CHOOSE, NOTICE, MEMO_WARNING }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(18), dp(30), dp(18), dp(48))
        }

        val scroll = ScrollView(this).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = true
            // Focusable in touch mode so that the requestFocus call below can succeed while the
            // user is touching the screen.
            isFocusableInTouchMode = true
            addView(column)
        }

        // A FrameLayout root lets the splash overlay lie on top of the scroll view.
        val root = FrameLayout(this).apply { addView(scroll) }
        setContentView(root)
        scroll.requestFocus()
        // The splash runs only on a fresh start, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) showSplash(root)
        // Registered after the column exists; Bus.remove in onDestroy undoes it.
        Bus.add(this)

        // Ask for the notification permission on first launch.
        if (savedInstanceState == null) {
            // listOfNotNull gives an empty list when the permission is already held or the API
            // level is below 33, and askFor then requests nothing. The ASK_NOTICES result is not
            // acted on.
            askFor(listOfNotNull(notificationPermission()), ASK_NOTICES)
        }
        // Covers an offer carried by the launch intent; onNewIntent covers offers that arrive
        // while the activity already exists.
        offerIfAsked(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that getIntent returns the newest one.
        setIntent(intent)
        offerIfAsked(intent)
    }

    override fun onResume() {
        super.onResume()
        link.refresh()
        // Recordings may have finished while the activity was paused.
        countWaiting()
        // Makes the first tick after resuming check reachability right away.
        ticks = 0
        handler.post(tick)
    }

    override fun onPause() {
        handler.removeCallbacks(tick)
        super.onPause()
    }

    override fun onDestroy() {
        // This clears every pending runnable, including noReply, forgetStop and the splash fade,
        // so none runs after destroy; the splash's endless spin is cancelled with it.
        handler.removeCallbacksAndMessages(null)
        splashSpin?.cancel()
        Bus.remove(this)
        super.onDestroy()
    }

    override fun onChange() {
        if (message != null && message == markNotice && now() is Current.Idle) {
            message = null
        }
        countWaiting()
        render()
    }

    override fun onReply(reply: Reply) {
        // A stale reply, one that arrives after noReply fired or after a newer command replaced
        // pending, is dropped.
        if (reply.id != pending) return
        pending = null
        handler.removeCallbacks(noReply)
        say(when (reply.result) {
            // A null message clears the sending note.
            Result.OK -> null
            Result.OPEN_PHONE -> getString(R.string.reply_open_phone)
            Result.NO_MIC -> getString(R.string.reply_no_mic)
            Result.NEED_NOTICE -> getString(R.string.reply_need_notice)
            Result.BUSY -> getString(R.string.reply_busy)
            Result.ERROR -> getString(R.string.reply_error)
        })
    }

    override fun onRecorderFailed(reason: WatchRecorder.Failure) {
        say(getString(failureText(reason)))
    }

    /** Opens the choice screen when the intent asks to offer a recording. */
    private fun offerIfAsked(intent: Intent) {
        if (intent.getBooleanExtra(OFFER_RECORDING, false)) {
            // Removing the extra stops the same intent object from reopening the choice screen on
            // a later pass.
            intent.removeExtra(OFFER_RECORDING)
            // Only offer when nothing is recording yet.
            if (now() is Current.Idle) show(Screen.CHOOSE)
        }
    }

    /**
     * Merges the watch recorder's phase, elapsed time and mode with the phone's last reported
     * state into one Current. The watch mode comes from the "mode" extra that startOnWatch stored.
     */
    private fun now(): Current {
        val watchMode = Mode.of(WatchRecorder.current?.extra?.get("mode"))
        val nowMs = System.currentTimeMillis()
        return current(
            phase = WatchRecorder.phase,
            elapsedMs = WatchRecorder.elapsedMs(nowMs),
            watchMode = watchMode,
            phone = prefs.phoneState,
            now = nowMs,
        )
    }

    private fun checkPhone() {
        link.reachable { up ->
            reachable = up
            // The answer can arrive after the activity is gone, so rendering is skipped once it is
            // destroyed.
            if (!isDestroyed) render()
        }
    }

    private fun countWaiting() {
        // Counts only stored entries whose done flag is set.
        waiting = WatchRecorder.store(this).list().count { it.done }
    }

    // --- Screens ---------------------------------------------------------

    private fun show(next: Screen) {
        // Switching screens drops the message and any pending stop confirmation, then scrolls back
        // to the top.
        screen = next
        message = null
        confirmingStop = false
        render()
        (column.parent as ScrollView).scrollTo(0, 0)
    }

    private fun say(text: String?) {
        // Passing null clears the note.
        message = text
        render()
    }

    private fun items(): List<Item> {
        val current = now()
        // If things changed under us, leave whatever we were doing.
        if (current !is Current.Idle && (screen == Screen.CHOOSE || screen == Screen.NOTICE)) {
            // For example, if the phone starts recording while CHOOSE is open, the next render
            // falls back to HOME. MEMO_WARNING is left alone because memos are allowed during a
            // recording.
            screen = Screen.HOME
        }

        // After the screen's items are added, any message is inserted at index 1 on HOME (under
        // the first line) and at index 0 on every other screen.
        val items = ArrayList<Item>()

        when (screen) {
            Screen.HOME -> home(items, current)
            Screen.NOTICE -> {
                items += Item(Style.TITLE, getString(R.string.notice_title))
                items += Item(Style.BODY, getString(R.string.notice_body))
                items += Item(Style.PRIMARY, getString(R.string.notice_ok)) {
                    // Set before startOnWatch so that the call gets past the notice check instead
                    // of returning here.
                    prefs.noticeSeen = true
                    startOnWatch()
                }
                items += back()
            }
            Screen.MEMO_WARNING -> {
                items += Item(Style.ALERT, getString(R.string.memo_warning))
                items += Item(Style.BUTTON, getString(R.string.memo_continue)) {
                    // HOME is shown first, so the user lands there when the recognizer returns.
                    show(Screen.HOME)
                    listen()
                }
                items += back()
            }
            Screen.CHOOSE -> {
                items += Item(Style.TITLE, getString(R.string.choose_title))
                // The mode comes from the phone's last reported state.
                items += modeItem(prefs.phoneState?.mode ?: Mode.UNKNOWN)

                // An unknown reachability (null) counts as not live here.
                val live = reachable == true
                items += Item(Style.BUTTON, getString(R.string.choose_phone), enabled = live) {
                    // Order matters: show() clears the message, and command() then sets the
                    // sending note on HOME.
                    show(Screen.HOME)
                    command(Command.START)
                }
                if (!live) {
                    items += Item(Style.NOTE, getString(R.string.phone_unreachable))
                }
                items += Item(Style.PRIMARY, getString(R.string.choose_watch)) { startOnWatch() }
                items += back()
            }
        }

        // The message goes below the title on the home screen, on top elsewhere.
        message?.let { items.add(if (screen == Screen.HOME) 1 else 0, Item(Style.NOTE, it)) }
        return items
    }

    private fun home(items: MutableList<Item>, current: Current) {
        val phone = prefs.phoneState

        when (current) {
            is Current.Idle -> {
                items += Item(Style.TITLE, getString(R.string.app_name))
                items += modeItem(phone?.mode ?: Mode.UNKNOWN)

                // The last reachability check failed.
                if (reachable == false) items += Item(Style.NOTE, getString(R.string.phone_unreachable))
                // The fresh Current.Idle passed in by items() carries this flag.
                if (current.phoneUnheard) items += Item(Style.ALERT, getString(R.string.phone_unheard))

                items += Item(Style.PRIMARY, getString(R.string.start)) { show(Screen.CHOOSE) }
                items += memoItem(current)
                items += Item(Style.NOTE, nextLine(phone))
            }
            is Current.OnWatch -> {
                // While saving, only the status, timer and mode appear, with no controls.
                val saving = current.phase == WatchRecorder.Phase.SAVING
                val paused = current.phase == WatchRecorder.Phase.PAUSED

                items += Item(Style.ALERT, getString(when {
                    saving -> R.string.saving
                    paused -> R.string.paused
                    else -> R.string.recording
                }))
                items += Item(Style.TIMER, clock(current.elapsedMs))
                items += Item(Style.NOTE, getString(R.string.on_watch))
                items += modeItem(current.mode)

                if (!saving) {
                    items += highlightItem()
                    items += Item(Style.BUTTON, getString(if (paused) R.string.resume else R.string.pause)) {
                        // Watch controls act locally and do not touch pending.
                        if (paused) WatchRecorder.resume(this) else WatchRecorder.pause(this)
                    }
                    items += stopItem { WatchRecorder.stop(this) }
                    items += memoItem(current)
                }
            }
            is Current.OnPhone -> {
                items += Item(Style.ALERT, getString(if (current.paused) R.string.paused else R.string.recording))
                items += Item(Style.TIMER, clock(current.elapsedMs))
                items += Item(Style.NOTE, getString(R.string.on_phone))
                items += modeItem(current.mode)

                // Shown as an ALERT here, whereas the idle screen shows the same text as a NOTE.
                if (reachable == false) items += Item(Style.ALERT, getString(R.string.phone_unreachable))

                items += highlightItem()
                // Chosen at render time, so a tap sends the command that matches the label on
                // screen.
                val command = if (current.paused) Command.RESUME else Command.PAUSE
                items += Item(
                    Style.BUTTON,
                    getString(if (current.paused) R.string.resume else R.string.pause),
                    enabled = pending == null,
                ) { command(command) }
                items += stopItem { command(Command.STOP) }
                items += memoItem(current)
            }
        }

        // Finished recordings still stored on the watch.
        if (waiting > 0) {
            // waiting is passed twice: once to pick the plural form and once as the format
            // argument.
            items += Item(Style.NOTE, resources.getQuantityString(R.plurals.waiting, waiting, waiting))
        }
    }

    private fun back(): Item = Item(Style.BUTTON, getString(R.string.back)) { show(Screen.HOME) }

    /**
     * Maps each mode to a style: green for ONLINE, red alert for PC, muted note for UNKNOWN.
     */
    private fun modeItem(mode: Mode): Item = when (mode) {
        Mode.ONLINE -> Item(Style.ONLINE, getString(R.string.mode_online))
        Mode.PC -> Item(Style.ALERT, getString(R.string.mode_pc))
        Mode.UNKNOWN -> Item(Style.NOTE, getString(R.string.mode_unknown))
    }

    private fun nextLine(phone: PhoneState?): String {
        val now = System.currentTimeMillis()
        // A fresh Current.Idle(false) is passed because this line is built only on the idle home
        // screen. Glance.Recording is given the same text as NotSynced.
        return when (val g = glance(Current.Idle(false), phone, now)) {
            is Glance.Next -> {
                val time = DateFormat.getTimeFormat(this).format(Date(g.meeting.startsAt))
                // A blank title falls back to the untitled string.
                val title = g.meeting.title.ifBlank { getString(R.string.meeting_untitled) }
                "${getString(R.string.next_meeting, time)}\n$title"
            }
            Glance.NoMeetings -> getString(R.string.no_meetings)
            Glance.NoCalendar -> getString(R.string.no_calendar)
            Glance.NotSynced, is Glance.Recording -> getString(R.string.not_synced)
        }
    }

    private fun highlightItem(): Item =
        Item(Style.PRIMARY, getString(R.string.highlight)) { mark() }

    private fun memoItem(current: Current): Item {
        // When canSpeak is false, the button is drawn disabled with the after-pause text and has
        // no tap action.
        return if (canSpeak(current)) {
            Item(Style.BUTTON, getString(R.string.memo)) { speak() }
        } else {
            Item(Style.BUTTON, getString(R.string.memo_after_pause), enabled = false)
        }
    }

    /** Two-step: the first tap asks for confirmation, which expires after a while. */
    private fun stopItem(action: () -> Unit): Item = Item(
        Style.DANGER,
        getString(if (confirmingStop) R.string.stop_confirm else R.string.stop),
        enabled = pending == null,
    ) {
        // Each tap cancels the pending expiry. Tapping at 0 s shows the confirm label, and tapping
        // again at 2 s runs the action; with no second tap, forgetStop restores the label at 3 s.
        handler.removeCallbacks(forgetStop)
        if (confirmingStop) {
            confirmingStop = false
            action()
            render()
        } else {
            confirmingStop = true
            handler.postDelayed(forgetStop, CONFIRM_MS)
            render()
        }
    }

    // --- Driving the phone ----------------------------------------------

    private fun command(command: Command) {
        // A new id replaces any older pending command, and the timeout restarts for the full
        // REPLY_MS.
        val id = UUID.randomUUID().toString()
        pending = id
        handler.removeCallbacks(noReply)
        handler.postDelayed(noReply, REPLY_MS)
        say(getString(R.string.sending))
        // Whenever this callback runs while id is still pending, the command is treated as
        // undelivered: the timeout is cancelled and the phone is marked unreachable.
        link.send(id, command) {
            if (pending == id) {
                pending = null
                handler.removeCallbacks(noReply)
                reachable = false
                say(getString(R.string.phone_unreachable))
            }
        }
    }

    // --- Driving the watch ----------------------------------------------

    private fun startOnWatch() {
        // Missing mic access triggers a request, bundled with the notification permission if that
        // is also missing. onRequestPermissionsResult then calls this method again once the mic is
        // granted.
        val missing = listOf(Manifest.permission.RECORD_AUDIO).filterNot(::granted)
        if (missing.isNotEmpty()) {
            askFor(missing + listOfNotNull(notificationPermission()), ASK_MIC)
            return
        }
        // The first watch recording stops at NOTICE; its OK button sets noticeSeen and calls back
        // here.
        if (!prefs.noticeSeen) {
            show(Screen.NOTICE)
            return
        }

        val phone = prefs.phoneState
        show(Screen.HOME)
        // Stores the phone's mode wire value and owner id, or empty strings when there is no phone
        // state. now() reads "mode" back, and mark and listen treat an empty "owner" as none.
        WatchRecorder.start(this, extra = mapOf(
            "mode" to (phone?.mode?.wire ?: ""),
            "owner" to (phone?.ownerId ?: ""),
        ))
    }

    /**
     * If highlight returns null, nothing happens: no haptic and no send.
     */
    private fun mark() {
        val phone = prefs.phoneState
        val recording = WatchRecorder.current
        val event = highlight(
            id = UUID.randomUUID().toString(),
            current = now(),
            phone = phone,
            watchStartedAt = recording?.startedAt ?: 0L,
            watchOwner = recording?.extra?.get("owner")?.takeIf(String::isNotEmpty),
            now = System.currentTimeMillis(),
        ) ?: return

        // The haptic confirms the tap at once, before the send result is known.
        column.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        link.putEvent(event) { reached ->
            val notice = if (reached) {
                getString(R.string.marked, clock(event.offsetMs))
            } else {
                getString(R.string.mark_failed)
            }
            // Remembered so that onChange can clear this notice once recording ends.
            markNotice = notice
            say(notice)
        }
    }

    private fun speak() {
        val current = now()
        val mode = when (current) {
            is Current.OnWatch -> current.mode
            is Current.OnPhone -> current.mode
            is Current.Idle -> prefs.phoneState?.mode ?: Mode.UNKNOWN
        }
        // ONLINE goes straight to the recognizer. PC or UNKNOWN shows the warning first, and its
        // continue button calls listen.
        if (mode == Mode.ONLINE) listen() else show(Screen.MEMO_WARNING)
    }

    private fun listen() {
        val current = now()
        // Checked again because the state may have changed since the button was drawn or the
        // warning was shown.
        if (!canSpeak(current)) return
        val recording = WatchRecorder.current
        val phone = prefs.phoneState
        memoStart = MemoStart(
            current = current,
            phone = phone,
            watchStartedAt = recording?.startedAt ?: 0L,
            watchOwner = recording?.extra?.get("owner")?.takeIf(String::isNotEmpty),
            at = System.currentTimeMillis(),
        )
        // Free-form speech, with the memo prompt shown and offline recognition preferred.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.memo_prompt))
            .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
        // A device without a speech recognizer gets a message instead of a crash.
        try {
            startActivityForResult(intent, SPEECH)
        } catch (e: ActivityNotFoundException) {
            say(getString(R.string.memo_unavailable))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled recognizer leaves memoStart set until the next listen overwrites it.
        if (requestCode != SPEECH || resultCode != RESULT_OK) return

        // Takes the first candidate, the recognizer's most likely one; an empty or blank result
        // counts as a failure.
        val text = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.takeIf(String::isNotBlank)
        if (text == null) {
            say(getString(R.string.memo_failed))
            return
        }

        // memoStart is null if the activity was recreated while the recognizer ran; the memo is
        // then placed using the state, recording and time at the result.
        val start = memoStart
        val recording = WatchRecorder.current
        // Each field comes from the snapshot when there is one; watchOwner uses the snapshot's
        // value even when that value is null.
        val event = memo(
            id = UUID.randomUUID().toString(),
            text = text,
            current = start?.current ?: now(),
            phone = start?.phone ?: prefs.phoneState,
            watchStartedAt = start?.watchStartedAt ?: recording?.startedAt ?: 0L,
            watchOwner = if (start != null) start.watchOwner else recording?.extra?.get("owner")?.takeIf(String::isNotEmpty),
            now = start?.at ?: System.currentTimeMillis(),
        )
        // Cleared before sending, so a later result without a new listen falls back to current
        // state.
        memoStart = null
        link.putEvent(event) { reached ->
            say(getString(if (reached) R.string.memo_saved else R.string.memo_failed))
        }
    }

    // --- Permissions ------------------------------------------------------

    private fun granted(permission: String) =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33; it is returned only when not
     * yet granted.
     */
    private fun notificationPermission(): String? =
        if (Build.VERSION.SDK_INT >= 33 && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            Manifest.permission.POST_NOTIFICATIONS
        } else {
            null
        }

    private fun askFor(permissions: List<String>, request: Int) {
        // An empty list makes no request, so no result callback follows.
        if (permissions.isNotEmpty()) requestPermissions(permissions.toTypedArray(), request)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only ASK_MIC is handled. A granted mic reruns startOnWatch, which may still stop at the
        // notice screen.
        if (requestCode == ASK_MIC) {
            if (granted(Manifest.permission.RECORD_AUDIO)) startOnWatch()
            else say(getString(R.string.need_mic))
        }
    }

    // --- Rendering --------------------------------------------------------

    private fun render() {
        // Guards against calls made before onCreate has built the column.
        if (!::column.isInitialized) return
        val items = items()

        // Keep the existing views when the layout of styles is unchanged.
        val reuse = items.size == column.childCount &&
            items.indices.all { (column.getChildAt(it).tag as? Style) == items[it].style }

        // Views are reused when the count matches and each view's style tag matches its item. A
        // timer change from 00:05 to 00:06 keeps every view and only updates the text, while an
        // extra note changes the count and rebuilds the column.
        if (!reuse) {
            column.removeAllViews()
            items.forEach { item ->
                val view = view(item.style).apply {
                    layoutParams = params(item.style)
                }
                column.addView(view)
            }
        }

        items.forEachIndexed { index, item ->
            val view = column.getChildAt(index) as TextView
            // Text is set only when it differs, which avoids needless relayout on each tick.
            if (view.text.toString() != item.text) view.text = item.text
            // Listeners are replaced on every render because each Item's lambda captures state
            // current at that render.
            view.setOnClickListener(item.tap?.let { action -> View.OnClickListener { action() } })
            // Set after setOnClickListener, which makes a view clickable, so that disabled items
            // end up not clickable.
            view.isClickable = item.tap != null && item.enabled
            view.alpha = if (item.enabled) 1f else 0.45f

            // The app title carries the launcher icon above it.
            val icon: Drawable? = if (item.style == Style.TITLE && item.text == getString(R.string.app_name)) {
                // Only the title that equals the app name gets the icon, which is the idle home
                // title.
                getDrawable(R.drawable.ic_launcher_foreground)?.apply { setBounds(0, 0, dp(64), dp(64)) }
            } else {
                null
            }
            view.setCompoundDrawables(null, icon, null, null)
            // The negative padding pulls the title text up toward the icon.
            view.compoundDrawablePadding = -dp(14)
        }
    }

    private fun view(style: Style): TextView = TextView(this).apply {
        // The tag records the style so render can tell whether the view can be reused.
        tag = style
        gravity = Gravity.CENTER
        textSize = when (style) {
            Style.TIMER -> 26f
            Style.TITLE -> 14f
            Style.NOTE -> 11f
            else -> 12f
        }
        if (style == Style.TIMER || style == Style.TITLE) typeface = Typeface.DEFAULT_BOLD

        setTextColor(getColor(
            when (style) {
                Style.NOTE -> R.color.muted
                Style.ALERT -> R.color.red
                Style.ONLINE -> R.color.forest
                else -> R.color.ivory
            },
        ))

        val fill = when (style) {
            Style.PRIMARY -> R.color.forest
            Style.BUTTON -> R.color.surface
            Style.DANGER -> R.color.red
            else -> null
        }
        // Only PRIMARY, BUTTON and DANGER get the filled pill background, padding and minimum
        // height.
        if (fill != null) {
            minHeight = dp(40)
            setPadding(dp(14), dp(6), dp(14), dp(6))
            background = GradientDrawable().apply {
                cornerRadius = dp(26).toFloat()
                setColor(getColor(fill))
            }
        }
    }

    private fun params(style: Style) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply {
        topMargin = dp(when (style) {
            // Buttons get 6 dp of space above them; text lines get 2 dp.
            Style.PRIMARY, Style.BUTTON, Style.DANGER -> 6
            else -> 2
        })
    }

    /**
     * Converts dp to pixels using the screen density, truncating toward zero.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun showSplash(root: FrameLayout) {
        val ring = object : View(this) {
            private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = dp(3).toFloat()
                strokeCap = Paint.Cap.ROUND
                color = getColor(R.color.forest)
            }

            override fun onDraw(canvas: Canvas) {
                // Insetting by the stroke width keeps the stroke from being clipped at the view
                // edges; the 100° arc spins as the view rotates.
                val inset = paint.strokeWidth
                canvas.drawArc(
                    inset,
                    inset,
                    width - inset,
                    height - inset,
                    0f,
                    100f,
                    false,
                    paint,
                )
            }
        }
        val icon = ImageView(this).apply {
            setImageResource(R.drawable.ic_launcher_foreground)
        }
        val splash = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            // Clickable so taps on the splash do not reach the column beneath it.
            isClickable = true
            addView(ring, FrameLayout.LayoutParams(dp(78), dp(78), Gravity.CENTER))
            addView(icon, FrameLayout.LayoutParams(dp(112), dp(112), Gravity.CENTER))
        }
        root.addView(splash, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        // One full turn every 900 ms at constant speed, with no end until cancelled.
        val spin = ObjectAnimator.ofFloat(ring, View.ROTATION, 0f, 360f).apply {
            duration = 900
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
        spin.start()
        splashSpin = spin
        // After 1.5 s the spin stops and the overlay fades out over 250 ms, then is removed.
        // onDestroy clears this post if it has not run yet.
        handler.postDelayed({
            spin.cancel()
            splash.animate()
                .alpha(0f)
                .setDuration(250)
                .withEndAction { root.removeView(splash) }
                .start()
        }, 1_500)
    }

    /**
     * An item with no tap is not clickable; enabled = false keeps the listener but turns
     * clickability off and dims the view.
     */
    private class Item(
        val style: Style,
        val text: String,
        val enabled: Boolean = true,
        val tap: (() -> Unit)? = null,
    )

    /**
     * Copy of what listen saw, used by onActivityResult to place the memo.
     */
    private class MemoStart(
        val current: Current,
        val phone: PhoneState?,
        val watchStartedAt: Long,
        val watchOwner: String?,
        val at: Long,
    )

    /**
     * Each style decides text size, colour, background and top margin, and is stored as the view
     * tag.
     */
    private enum class Style { TITLE, BODY, NOTE, ALERT, ONLINE, TIMER, PRIMARY, BUTTON, DANGER }

    companion object {
        /**
         * The permission request codes are kept distinct so that onRequestPermissionsResult can
         * tell the mic request apart.
         */
        private const val ASK_MIC = 2
        private const val ASK_NOTICES = 3
        /**
         * Reachability is checked once per this many one-second ticks.
         */
        private const val REACH_EVERY = 10
        private const val REPLY_MS = 8_000L
        private const val CONFIRM_MS = 3_000L
        /**
         * Public intent extra key; a true value makes offerIfAsked open the choice screen when
         * nothing is recording.
         */
        const val OFFER_RECORDING = "offerRecording"
        private const val SPEECH = 1
    }
}
