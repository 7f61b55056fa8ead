/*
 * Holds a status code, message and a session payload with user id, token, user type, vip fields,
 * tip_any_* fields, balances, push flags and payment fields. flag() is true only for code "0" and
 * isExit() only for "20001"; both throw if code is null.
 */
package com.model;

import java.io.Serializable;

public class Result implements Serializable {

    private static final long serialVersionUID = 1L;
    public String msg;
    public String code;
    public Data data;

    public boolean isExit() {
        return code.equals("20001");
    }

    public boolean flag() {
        return code.equals("0");
    }

    public static class Data implements Serializable {

        private static final long serialVersionUID = 1L;

        public String user_id;

        public String token;

        public String show_name;

        public String user_type;

        public String is_vip;

        public String vip;

        public String vip_expire;

        /**
         * Treats any is_vip other than exactly "0" as VIP, so "1" counts. The separate vip and
         * vip_expire fields are not consulted, and a null is_vip throws.
         */
        public boolean isVip() {
            return !is_vip.equals("0");
        }

        public String tip_any_job;

        public String tip_any_job_order;

        public String tip_any_order;

        public String tip_any_msg;

        public String user_type_sub;

        public String my_money;

        public String money_pay;

        public String is_jpush_usual_address;

        public String is_jpush_live_address;

        public String mobile;

        public String info_saved;

        public String code_self;

        public String icon_face;

        public String need_pay;

        public String out_trade_id_str;

        public String pay_expire;

    }


}
