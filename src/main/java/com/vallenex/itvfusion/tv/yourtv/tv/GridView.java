package com.vallenex.itvfusion.tv.yourtv.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.itvfusion.tv.yourtv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The programme guide grid: a row per channel, its programmes laid out over time, a time ruler
 * above and a line at the current time. The remote moves the selection from programme to
 * programme (left, right) and from channel to channel (up, down), scrolling the window of channels
 * and time shown; when the window has settled, the {@link EpgListener} is asked for the
 * programmes of it and sends them back through the grid's handler.
 * <p>
 * The window goes to the listener as a Rect in grid units: left and right are the first and last
 * channel's index in the lineup, top and bottom the first and last second from the guide's start
 * (EpgDataManager.getStartTime()).
 */
public class GridView extends ViewGroup {

    private static final long MINUTE = 60000L;
    private static final long HALF_HOUR = 30 * MINUTE;
    /** The window is asked for once scrolling has stopped this long. */
    private static final long SCROLL_STOP_DELAY_MS = 200;
    /** With auto refresh on, the programmes on now and the window's data are renewed this often. */
    private static final long AUTO_REFRESH_MS = MINUTE;
    /** Before its first layout the grid counts on this many channel rows and hours. */
    private static final int DEFAULT_ROWS = 6;
    private static final long DEFAULT_SPAN = 2 * 60 * MINUTE;
    private static final int MSG_EPG_DATA = -1;
    private static final int MSG_THUMBNAIL = -2;

    /**
     * Supplies the grid's data and takes the user's choices of programmes.
     */
    public interface EpgListener {
        /**
         * The window shown has settled: send the programmes of {@code rect}'s channels and
         * seconds as an EpgPage.EpgData in a message of {@code handler} (what -1).
         */
        void onScrollStopped(Rect rect, TvChannel[] channels, Handler handler);

        /**
         * Load the item's image for the usage at the size and send {@code msg} with the Bitmap as
         * obj (null when there is none).
         */
        void needThumbnail(CommonInfo item, ImageUsage usage, int width, int height, Message msg);

        /**
         * Play the channel or programme; {@code usedPlayButton} when the play key chose it.
         */
        void playbackRequested(CommonInfo item, boolean usedPlayButton);

        /**
         * The selection moved to the programme (or channel, where no programme is known).
         */
        void focusSchedule(CommonInfo item);

        /**
         * Record the programme, or stop recording it.
         */
        void onRecord(TvProgram program);
    }

    /**
     * Takes the user from the guide to other screens.
     */
    public interface AppNavigationFromEPGListener {
        void onMoveToDetailsInfoPage(TvProgram tvProgram);

        void onMoveToApplication(String appLink);

        void onMoveToParentalControl(TvProgram tvProgram, String appLink);
    }

    private final int rowHeight;
    private final int channelWidth;
    private final int rulerHeight;
    private final int minuteWidth;
    private final int gap;
    private final Paint nowPaint = new Paint();

    private EpgListener epgListener;
    private AppNavigationFromEPGListener navigationListener;
    private TvChannel[] channels = new TvChannel[0];
    /** The programmes received so far, by channel id and start time. */
    private final Map<Integer, TreeMap<Long, TvProgram>> programs = new HashMap<>();
    private final Map<Integer, Drawable> logos = new HashMap<>();
    private final Set<Integer> logosAsked = new HashSet<>();

    /** The guide's start: second 0 of the grid's rows. */
    private long origin;
    /** The time at the left edge of the programmes. */
    private long windowStart;
    /** The lineup index of the top channel shown. */
    private int firstChannel;
    private int selectedChannel;
    /** A time within the selected programme. */
    private long cursor;
    private CommonInfo focused;
    private boolean hasPlayback;
    private boolean userNavigated;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_EPG_DATA) {
                takePage((EpgPage.EpgData) msg.obj);
            } else if (msg.what == MSG_THUMBNAIL) {
                logos.put(msg.arg1, msg.obj != null ? new BitmapDrawable(getResources(), (Bitmap) msg.obj) : null);
                rebuild();
            }
        }
    };

    private final Runnable scrollStopped = this::requestEpgData;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            rebuild();
            requestEpgData();
            handler.postDelayed(this, AUTO_REFRESH_MS);
        }
    };

    public GridView(Context context) {
        this(context, null);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rowHeight = getResources().getDimensionPixelSize(R.dimen.tv_epg_row_height);
        channelWidth = getResources().getDimensionPixelSize(R.dimen.tv_epg_channel_width);
        rulerHeight = getResources().getDimensionPixelSize(R.dimen.tv_epg_ruler_height);
        minuteWidth = getResources().getDimensionPixelSize(R.dimen.tv_epg_minute_width);
        gap = getResources().getDimensionPixelSize(R.dimen.tv_epg_gap);
        nowPaint.setColor(ContextCompat.getColor(context, R.color.tv_epg_now_line));
        nowPaint.setStrokeWidth(gap);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // the selected programme takes the focus; the grid only while it shows none
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setWillNotDraw(false);
        long now = System.currentTimeMillis();
        cursor = now;
        windowStart = floorHalfHour(now);
        origin = windowStart;
    }

    public void setEpgListener(EpgListener listener) {
        epgListener = listener;
    }

    public void setAppNavigationFromEPGListener(AppNavigationFromEPGListener listener) {
        navigationListener = listener;
    }

    /**
     * Shows these channels, in this order; programmes received before are kept.
     */
    public void setChannelData(TvChannel[] lineup) {
        EpgDataManager epg = ItvSession.getInstance().getEpg();
        if (epg != null) {
            origin = epg.getStartTime();
        }
        channels = lineup != null ? lineup : new TvChannel[0];
        selectedChannel = Math.max(0, Math.min(selectedChannel, channels.length - 1));
        firstChannel = Math.max(0, Math.min(firstChannel, selectedChannel));
        rebuild();
    }

    /**
     * Whether something plays behind the guide: then its channel is marked.
     */
    public void setHasPlayback(boolean hasPlayback) {
        this.hasPlayback = hasPlayback;
        rebuild();
    }

    /**
     * Asks the listener for the programmes of the window shown now.
     */
    public void requestEpgData() {
        handler.removeCallbacks(scrollStopped);
        if (epgListener == null || channels.length == 0) {
            return;
        }
        int last = Math.min(channels.length, firstChannel + visibleRows()) - 1;
        int top = (int) ((windowStart - origin) / 1000);
        Rect rect = new Rect(firstChannel, top, last, top + (int) (visibleSpan() / 1000) - 1);
        epgListener.onScrollStopped(rect, channels, handler);
    }

    /**
     * While on, the programmes on now are marked anew and the window's data is asked for again
     * every minute.
     */
    public void enableAutoRefresh(boolean enable) {
        handler.removeCallbacks(refresh);
        if (enable) {
            handler.postDelayed(refresh, AUTO_REFRESH_MS);
        }
    }

    /**
     * The screen with the guide came back: navigation counts from now on.
     */
    public void onParentResumed() {
        userNavigated = false;
    }

    /**
     * Whether the user moved in the guide since the screen came back.
     */
    public boolean isUserNavigatedInEPGAfterResume() {
        return userNavigated;
    }

    /**
     * Selects the item's channel, and unless {@code preserveSelectedTime} the item's time: the
     * current time for a channel or a programme on now, else the programme's start.
     */
    public void selectCurrentSchedule(CommonInfo item, boolean preserveSelectedTime) {
        int index = EpgDataManager.findChannel(TvChannel.getChannel(item), channels);
        if (index < 0) {
            return;
        }
        selectedChannel = index;
        if (!preserveSelectedTime) {
            long now = System.currentTimeMillis();
            cursor = item instanceof TvProgram && !((TvProgram) item).isCurrentlyRunning()
                    ? ((TvProgram) item).getStartDateTime() : now;
        }
        showSelection();
    }

    /**
     * Like selectCurrentSchedule, unless the user moved in the guide since the screen came back.
     */
    public void selectCurrentScheduleIfNotScrolled(CommonInfo item, boolean preserveSelectedTime) {
        if (!userNavigated) {
            selectCurrentSchedule(item, preserveSelectedTime);
        }
    }

    /**
     * Back to the first channel, for a new lineup.
     */
    public void resetSelectedChannel() {
        selectedChannel = 0;
        firstChannel = 0;
        rebuild();
    }

    // ---------------------------------------------------------------------------------------
    // Data

    private void takePage(EpgPage.EpgData data) {
        long start = origin + data.rect.top * 1000L;
        long end = start + (data.rect.height() + 1) * 1000L;
        for (int column = 0; column <= data.rect.width(); column++) {
            int index = data.rect.left + column;
            if (index < 0 || index >= channels.length) {
                continue;
            }
            TreeMap<Long, TvProgram> schedule = programs.get(channels[index].getChannelId());
            if (schedule == null) {
                schedule = new TreeMap<>();
                programs.put(channels[index].getChannelId(), schedule);
            }
            // the page holds all programmes of the window that the guide has collected
            for (TvProgram program : data.page.getPrograms(column)) {
                schedule.subMap(program.getStartDateTime(), program.getEndDateTime()).clear();
            }
            for (TvProgram program : data.page.getPrograms(column)) {
                if (program.getEndDateTime() > start && program.getStartDateTime() < end) {
                    schedule.put(program.getStartDateTime(), program);
                }
            }
        }
        rebuild();
    }

    private TvProgram programAt(int channelIndex, long time) {
        if (channelIndex < 0 || channelIndex >= channels.length) {
            return null;
        }
        TreeMap<Long, TvProgram> schedule = programs.get(channels[channelIndex].getChannelId());
        Map.Entry<Long, TvProgram> entry = schedule != null ? schedule.floorEntry(time) : null;
        return entry != null && entry.getValue().getEndDateTime() > time ? entry.getValue() : null;
    }

    private CommonInfo selectedItem() {
        TvProgram program = programAt(selectedChannel, cursor);
        if (program != null) {
            return program;
        }
        return selectedChannel < channels.length ? channels[selectedChannel] : null;
    }

    // ---------------------------------------------------------------------------------------
    // Remote keys

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && channels.length > 0 && onKey(event.getKeyCode())) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean onKey(int keyCode) {
        CommonInfo item = selectedItem();
        TvProgram program = item instanceof TvProgram ? (TvProgram) item : null;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cursor = program != null ? program.getEndDateTime() : cursor + HALF_HOUR;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                long before = (program != null ? program.getStartDateTime() : cursor - HALF_HOUR + 1) - 1;
                if (before < origin) {
                    // leaves the guide, e.g. to the headers
                    return false;
                }
                TvProgram previous = programAt(selectedChannel, before);
                cursor = previous == null ? before
                        : previous.getStartDateTime() >= windowStart ? previous.getStartDateTime()
                        : Math.max(previous.getStartDateTime(), windowStart - HALF_HOUR);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (selectedChannel == 0) {
                    // leaves the guide, e.g. to the channel lists
                    return false;
                }
                selectedChannel--;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (selectedChannel == channels.length - 1) {
                    return true;
                }
                selectedChannel++;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                epgListener.playbackRequested(item, false);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                epgListener.playbackRequested(item, true);
                return true;
            case KeyEvent.KEYCODE_MEDIA_RECORD:
            case KeyEvent.KEYCODE_PROG_RED:
                if (program != null) {
                    epgListener.onRecord(program);
                }
                return true;
            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_PROG_GREEN:
                if (program != null && navigationListener != null) {
                    navigationListener.onMoveToDetailsInfoPage(program);
                }
                return true;
            default:
                return false;
        }
        userNavigated = true;
        showSelection();
        return true;
    }

    /**
     * Scrolls the window to the selection, shows it and tells the listener.
     */
    private void showSelection() {
        long span = visibleSpan();
        long oldStart = windowStart;
        int oldFirst = firstChannel;
        if (cursor < windowStart || cursor >= windowStart + span - HALF_HOUR) {
            windowStart = Math.max(floorHalfHour(origin + HALF_HOUR - 1), floorHalfHour(cursor) - HALF_HOUR);
            if (cursor < windowStart) {
                windowStart = floorHalfHour(cursor);
            }
        }
        int rows = visibleRows();
        if (selectedChannel < firstChannel) {
            firstChannel = selectedChannel;
        } else if (selectedChannel >= firstChannel + rows) {
            firstChannel = selectedChannel - rows + 1;
        }
        rebuild();
        CommonInfo item = selectedItem();
        if (item != focused) {
            focused = item;
            if (epgListener != null && item != null) {
                epgListener.focusSchedule(item);
            }
        }
        if (oldStart != windowStart || oldFirst != firstChannel) {
            handler.removeCallbacks(scrollStopped);
            handler.postDelayed(scrollStopped, SCROLL_STOP_DELAY_MS);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Views

    /**
     * Lays out the ruler, the channels and the programmes of the window anew.
     */
    private void rebuild() {
        boolean hadFocus = hasFocus();
        if (hadFocus) {
            // keeps the focus in the grid while its cells are replaced
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            requestFocus();
        }
        removeAllViews();
        long span = visibleSpan();
        long windowEnd = windowStart + span;
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(getContext());
        for (long time = windowStart; time < windowEnd; time += HALF_HOUR) {
            TextView label = cell(timeFormat.format(time), false);
            label.setGravity(Gravity.CENTER_VERTICAL);
            add(label, channelWidth + x(time), 0, (int) (HALF_HOUR / MINUTE) * minuteWidth, rulerHeight);
        }
        CommonInfo playing = hasPlayback ? ItvFusionApp.getInstance().getSelectedMovie() : null;
        TvChannel playingChannel = playing != null ? TvChannel.getChannel(playing) : null;
        int rows = visibleRows();
        View selectedCell = null;
        for (int row = 0; row < rows && firstChannel + row < channels.length; row++) {
            int index = firstChannel + row;
            TvChannel channel = channels[index];
            int y = rulerHeight + row * rowHeight;
            boolean isPlaying = playingChannel != null && playingChannel.getChannelId() == channel.getChannelId();
            TextView header = cell((isPlaying ? "\u25B6 " : "") + channel.getChannelNumber() + "  " + channel.getCallSign(), false);
            header.setBackgroundResource(R.color.tv_epg_channel_background);
            header.setCompoundDrawablesRelativeWithIntrinsicBounds(logo(channel), null, null, null);
            add(header, 0, y, channelWidth - gap, rowHeight - gap);
            TreeMap<Long, TvProgram> schedule = programs.get(channel.getChannelId());
            if (schedule == null) {
                continue;
            }
            Long from = schedule.floorKey(windowStart);
            for (final TvProgram program : schedule.subMap(from != null ? from : windowStart, windowEnd).values()) {
                if (program.getEndDateTime() <= windowStart) {
                    continue;
                }
                long start = Math.max(program.getStartDateTime(), windowStart);
                long end = Math.min(program.getEndDateTime(), windowEnd);
                TextView cell = cell(program.getTitle() + "\n" + timeFormat.format(program.getStartDateTime())
                        + " - " + timeFormat.format(program.getEndDateTime()), true);
                cell.setActivated(program.isCurrentlyRunning());
                cell.setTag(program);
                cell.setOnClickListener(v -> {
                    selectedChannel = index;
                    cursor = Math.max(program.getStartDateTime(), windowStart);
                    showSelection();
                    epgListener.playbackRequested(program, false);
                });
                add(cell, channelWidth + x(start), y, Math.max(gap, x(end) - x(start) - gap), rowHeight - gap);
                if (index == selectedChannel && program.getStartDateTime() <= cursor && cursor < program.getEndDateTime()) {
                    selectedCell = cell;
                }
            }
        }
        if (hadFocus) {
            setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
            if (selectedCell != null) {
                selectedCell.requestFocus();
            }
        }
        invalidate();
    }

    private TextView cell(String text, boolean isProgram) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(12);
        view.setMaxLines(2);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(gap * 3, 0, gap * 3, 0);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.tv_epg_program_text));
        if (isProgram) {
            view.setBackgroundResource(R.drawable.tv_epg_program_background);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
        }
        return view;
    }

    /**
     * The channel's logo once loaded; asks for it the first time.
     */
    private Drawable logo(TvChannel channel) {
        int id = channel.getChannelId();
        if (epgListener != null && logosAsked.add(id)) {
            epgListener.needThumbnail(channel, ImageUsage.CH_LOGO, rowHeight - gap, rowHeight - gap,
                    handler.obtainMessage(MSG_THUMBNAIL, id, 0));
        }
        return logos.get(id);
    }

    private void add(View view, int left, int top, int width, int height) {
        LayoutParams params = new LayoutParams(width, height);
        params.left = left;
        params.top = top;
        addView(view, params);
    }

    private int x(long time) {
        return (int) ((time - windowStart) * minuteWidth / MINUTE);
    }

    private int visibleRows() {
        return getHeight() > rulerHeight ? Math.max(1, (getHeight() - rulerHeight) / rowHeight) : DEFAULT_ROWS;
    }

    private long visibleSpan() {
        return getWidth() > channelWidth ? (long) (getWidth() - channelWidth) / minuteWidth * MINUTE : DEFAULT_SPAN;
    }

    private static long floorHalfHour(long time) {
        return time - Math.floorMod(time, HALF_HOUR);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // the window's size changed: show and ask for what fits now
        post(() -> {
            rebuild();
            requestEpgData();
        });
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE && isShown()) {
            // data that arrived while hidden was not asked for
            requestEpgData();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getTag() instanceof TvProgram && child.getTag() == programAt(selectedChannel, cursor)) {
                return child.requestFocus();
            }
        }
        return false;
    }

    @Override
    public void addFocusables(ArrayList<View> views, int direction, int focusableMode) {
        if (hasFocus()) {
            super.addFocusables(views, direction, focusableMode);
        } else {
            // a search from outside finds the grid, which gives the focus to the selection
            views.add(this);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        long now = System.currentTimeMillis();
        if (now >= windowStart && now < windowStart + visibleSpan()) {
            float x = channelWidth + x(now);
            canvas.drawLine(x, 0, x, getHeight(), nowPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(child.getLayoutParams().width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(child.getLayoutParams().height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            child.layout(params.left, params.top, params.left + params.width, params.top + params.height);
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    /**
     * A cell's place in the grid, in pixels from its top left.
     */
    private static class LayoutParams extends ViewGroup.LayoutParams {
        int left;
        int top;

        LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
