/*
 * Builds log entries through a fluent Builder. The type parameter B is the concrete builder, so
 * setters inherited by a subclass such as CGPaymentReportLog.Builder return that subclass and its
 * own setters stay reachable in one chain. Each builder owns one entry and changes it in place;
 * build returns that same object.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import com.caltanix.sdk.utils.LogUtils.CGLog;
import com.caltanix.sdk.utils.LogUtils.LogParams;

/**
 * A structured log entry of one module, built with its Builder.
 */
public class CGNormalReportLog extends LogParams {

    /**
     * Module name of payment entries, passed as the module argument of the builders.
     */
    public static String PAYMENT_MODULE = "payment";

    public static class Builder<B extends Builder<B>> {
        protected final CGNormalReportLog log;

        public Builder() {
            this(null, null);
        }

        public Builder(String className, String module) {
            // The protected constructor lets a subclass builder supply its own entry type.
            this(new CGNormalReportLog(), className, module);
        }

        protected Builder(CGNormalReportLog log, String className, String module) {
            this.log = log;
            log.className = className;
            log.module = module;
        }

        @SuppressWarnings("unchecked")
        private B self() {
            // Unchecked cast that holds as long as each subclass passes itself as B, as
            // CGPaymentReportLog.Builder does.
            return (B) this;
        }

        public B className(String className) { log.className = className; return self(); }

        public B module(String module) { log.module = module; return self(); }

        public B logType(CGLog.LogType logType) { log.logType = logType; return self(); }

        public B logLevel(CGLog.LogLevel logLevel) { log.logLevel = logLevel; return self(); }

        public B methodName(String methodName) { log.methodName = methodName; return self(); }

        public B eTag(String eTag) { log.eTag = eTag; return self(); }

        public B eventParams(String eventParams) { log.eventParams = eventParams; return self(); }

        public B currentState(String currentState) { log.currentState = currentState; return self(); }

        /**
         * The int is boxed into the Integer field, so once set the code always prints, even 0.
         */
        public B errorCode(int errorCode) { log.errorCode = errorCode; return self(); }

        public B logs(String logs) { log.logs = logs; return self(); }

        public CGNormalReportLog build() {
            // Returns the live entry, not a copy: setters called after build still change it.
            return log;
        }
    }
}
