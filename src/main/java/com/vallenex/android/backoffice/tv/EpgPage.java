package com.vallenex.android.backoffice.tv;

import android.graphics.Rect;

import com.vallenex.android.interfaces.TvProgram;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One window of the guide grid: the programs of {@code columns} channels from lineup index
 * {@code left}, over {@code rows} seconds from a start time, as the EPG had them at one data
 * revision. {@link EpgDataManager#optEpgPage} fills it.
 */
public class EpgPage {

    private int left;
    private int columns;
    private int rows;
    private long startTime;
    /** The EPG data revision the page was filled from; -1 for an empty page. */
    private int revision = -1;
    private final List<List<TvProgram>> programs = new ArrayList<>();

    public EpgPage(int left, int columns, int rows) {
        reset(left, columns, rows);
    }

    /**
     * Empties the page and sets its window, from start time 0.
     */
    public synchronized void reset(int left, int columns, int rows) {
        this.left = left;
        this.columns = columns;
        this.rows = rows;
        this.startTime = 0;
        this.revision = -1;
        programs.clear();
    }

    /**
     * The programs of the page's column (0 for its left channel), in time order; empty outside the
     * page or where the EPG had none.
     */
    public synchronized List<TvProgram> getPrograms(int column) {
        return column >= 0 && column < programs.size() ? programs.get(column) : Collections.<TvProgram>emptyList();
    }

    synchronized boolean isFor(int left, int columns, long startTime, int revision) {
        return this.left == left && this.columns == columns && this.startTime == startTime && this.revision == revision;
    }

    synchronized void fill(int left, int columns, int rows, long startTime, int revision, List<List<TvProgram>> programs) {
        this.left = left;
        this.columns = columns;
        this.rows = rows;
        this.startTime = startTime;
        this.revision = revision;
        this.programs.clear();
        this.programs.addAll(programs);
    }

    /**
     * A page and the grid rectangle it was asked for, as sent to the grid.
     */
    public static class EpgData {
        public final Rect rect = new Rect();
        public EpgPage page;

        public EpgData(Rect rect, EpgPage page) {
            set(rect, page);
        }

        public void set(Rect rect, EpgPage page) {
            this.rect.set(rect);
            this.page = page;
        }
    }
}
