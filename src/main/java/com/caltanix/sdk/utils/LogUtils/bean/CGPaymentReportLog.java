/*
 * Logs one purchase step and keeps, beside the LogParams fields, a JSON object of payment values.
 * The Builder's payment setters write straight into that JSON through put, while the shared
 * setters fill the inherited fields. getParamsJson copies the common fields into the same JSON
 * before returning it as text. LogParams.print shows only the common fields, so the payment values
 * reach output only through getParamsJson.
 */
package com.caltanix.sdk.utils.LogUtils.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment log entry: the fields of one purchase step, also sent as a RUM payment event through
 * getParamsJson().
 */
public class CGPaymentReportLog extends CGNormalReportLog {

    /**
     * Created with the entry and filled by the builder, so payment values set during building and
     * the common fields added later end up in one object.
     */
    private final JSONObject params = new JSONObject();

    /**
     * The entry's fields as one JSON object for the RUM payment channel.
     */
    public String getParamsJson() {
        try {
            // Runs on every call, so a common field changed after an earlier call is written again
            // and the text shows its latest value.
            params.put("module", module);
            params.put("class_name", className);
            // putOpt skips null values, so unset fields are left out of the JSON instead of
            // appearing as null.
            params.putOpt("method_name", methodName);
            params.putOpt("e_tag", eTag);
            params.putOpt("error_code", errorCode);
            params.putOpt("logs", logs);
        } catch (JSONException e) {
            // A failure only prints a stack trace; the text of whatever was put is still returned.
            e.printStackTrace();
        }
        return params.toString();
    }

    public static class Builder extends CGNormalReportLog.Builder<Builder> {

        public Builder(String className, String module) {
            // Passes a CGPaymentReportLog up, so the casts in put and build always hold.
            super(new CGPaymentReportLog(), className, module);
        }

        /**
         * putOpt ignores a null value, so a null argument leaves the field unset; setting the same
         * key twice keeps the last value.
         */
        private Builder put(String key, Object value) {
            try {
                ((CGPaymentReportLog) log).params.putOpt(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder paymentAppId(String appId) { return put("payment_app_id", appId); }

        public Builder path(String path) { return put("path", path); }

        public Builder productId(String productId) { return put("product_id", productId); }

        public Builder throughCargo(String throughCargo) { return put("through_cargo", throughCargo); }

        public Builder errorMsg(String errorMsg) { return put("error_msg", errorMsg); }

        public Builder clickId(String clickId) { return put("click_id", clickId); }

        public Builder clickType(String clickType) { return put("click_type", clickType); }

        public Builder cgRequestId(String cgRequestId) { return put("cg_request_id", cgRequestId); }

        public Builder amount(String amount) { return put("amount", amount); }

        public Builder currencyCode(String currencyCode) { return put("currency_code", currencyCode); }

        /**
         * Numbers go in as JSON numbers, e.g. created 1000 appears as "created":1000, not as text.
         */
        public Builder created(long created) { return put("created", created); }

        public Builder transactionId(String transactionId) { return put("transaction_id", transactionId); }

        public Builder state(int state) { return put("state", state); }

        public Builder serverId(String serverId) { return put("server_id", serverId); }

        public Builder response(String response) { return put("response", response); }

        @Override
        public CGPaymentReportLog build() {
            // Narrows the return type, so callers reach getParamsJson without a cast.
            return (CGPaymentReportLog) log;
        }
    }
}
