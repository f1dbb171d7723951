/*
 * Binds a module and a class tag to new builders, and before printing checks RUM entries against a
 * disabled set shared by every instance.
 */
package com.caltanix.sdk.utils.LogUtils;

import com.caltanix.sdk.utils.LogUtils.bean.CGNormalReportLog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The logger of one class of one module. setTerminalBuilder() starts a plain entry, setBuilder()
 * one with the report fields; logToTerminal prints it unless it is a RUM entry of a class whose
 * reports are disabled.
 */
public class CGLogUtil {

    /**
     * Static and synchronized, so a tag disabled through any instance is skipped by every logger,
     * and threads can add while others check.
     */
    private static final Set<String> disabledReports = Collections.synchronizedSet(new HashSet<String>());

    private final String module;
    private final String tag;

    public CGLogUtil(String module, String tag) {
        this.module = module;
        this.tag = tag;
    }

    public CGNormalReportLog.Builder setTerminalBuilder() {
        // Returns the same kind of builder as setBuilder, with this logger's tag as class name and
        // its module; neither sets logType.
        return new CGNormalReportLog.Builder(tag, module);
    }

    public CGNormalReportLog.Builder setBuilder() {
        return new CGNormalReportLog.Builder(tag, module);
    }

    public void addDisabledReport(String tag) {
        disabledReports.add(tag);
    }

    public void logToTerminal(LogParams params) {
        // The check uses the entry's className, which the builder may have changed from this
        // logger's tag; non-RUM entries always print.
        if (params.logType == CGLog.LogType.rum && disabledReports.contains(params.className)) {
            return;
        }
        params.print();
    }
}
