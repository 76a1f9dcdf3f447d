package ca.syberia.util.progress;

import ca.syberia.util.Log;

/**
 * The progress of a long task in percent. A child monitor's 0 to 100 percent counts as its share
 * of its parent, and every change it makes is passed on to the parent in that proportion.
 */
public class ProgressMonitor {

    private final String m_name;
    private final ProgressMonitor m_parent;
    /**
     * Share of the parent that this monitor's 100 percent stands for.
     */
    private final double m_percentOfParent;
    /**
     * Whether this monitor logs its changes at all.
     */
    private final boolean m_report;
    private double m_percentDone = 0;

    /**
     * A root monitor.
     */
    public ProgressMonitor(String name) {
        m_name = name;
        m_parent = null;
        m_percentOfParent = 100;
        m_report = true;
    }

    public ProgressMonitor(ProgressMonitor parent, float percentOfParent) {
        this(parent, percentOfParent, true);
    }

    /**
     * A child monitor, whose changes are logged only if report is true.
     */
    public ProgressMonitor(ProgressMonitor parent, float percentOfParent, boolean report) {
        // A child logs under its root's name.
        m_name = parent.m_name;
        m_parent = parent;
        m_percentOfParent = percentOfParent;
        m_report = report;
    }

    public void setPercentDone(Object source, float percent) {
        setPercentDone(source, percent, true);
    }

    public void incrementPercentDone(Object source, float percent) {
        incrementPercentDone(source, percent, true);
    }

    /**
     * The new total is computed under the lock, so concurrent increments are not lost.
     */
    public void incrementPercentDone(Object source, float percent, boolean report) {
        addPercentDone(source, percent, report);
    }

    public void setDone(Object source) {
        setPercentDone(source, 100f);
    }

    public synchronized float getPercentDone() {
        return (float) m_percentDone;
    }

    private synchronized void setPercentDone(Object source, double percent, boolean report) {
        // The change is taken after clamping to [0, 100], so the parent only gets what was
        // applied. A parent clamps too, so shares adding past 100 are lost.
        final double done = Math.max(0, Math.min(100, percent));
        final double change = done - m_percentDone;
        m_percentDone = done;
        if (m_report && report) {
            Log.debug(source, 0, m_name + ": " + (float) done + "%");
        }
        // A change of zero is not passed up.
        if (m_parent != null && change != 0) {
            // A child worth 25 percent that goes from 0 to 40 adds 10 to its parent. A silent
            // child keeps the parent silent for that change.
            m_parent.addPercentDone(source, change * m_percentOfParent / 100, m_report && report);
        }
    }

    /**
     * Holds this monitor's lock while taking the parent's, so locks are always taken from child to
     * parent.
     */
    private synchronized void addPercentDone(Object source, double percent, boolean report) {
        setPercentDone(source, m_percentDone + percent, report);
    }
}
