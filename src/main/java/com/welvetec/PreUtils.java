/*
 * Typed wrappers over one private SharedPreferences file. Every PreUtils instance opens the same
 * file by name. Each field below is an inner-class object bound to its PreUtils instance, reading
 * and writing one fixed key through that instance's mGlobalPreferences. Reads fall back to the
 * field's default when the key is absent. Writes use commit, so they are stored synchronously on
 * the calling thread and return whether that succeeded.
 */
package com.welvetec;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好设置的工具类
 */
public class PreUtils {
    /**
     * 偏好设置的SharedPreferences对象
     */
    private SharedPreferences mGlobalPreferences;
    /**
     * SharedPreferences名称，private
     */
    private static final String SHARED_PREFERENCES_NAME = "com.qiangdan.app.settings";

    /**
     * 构造方法，从context中获取SharedPreferences
     *
     * @param context Activity或者Service等
     */
    public PreUtils(Context context) {
        // The preference fields are built by field initializers before this line runs, while
        // mGlobalPreferences is still null. They only read it when used, so nothing may call
        // getValue or setValue during construction.
        mGlobalPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 把数据全部清空
     */
    public void clearData() {
        // Removes every key in the file, so afterwards each getter returns its own default; the
        // commit result is dropped.
        mGlobalPreferences.edit().clear().commit();
    }

    /**
     * StringPreference, defaultValue为默认值, ID为键
     */
    public class StringPreference extends CommonPreference<String> {
        /**
         * Public, but as an inner class it still needs a PreUtils instance: prefs.new
         * StringPreference(key, default).
         */
        public StringPreference(String id, String defaultValue) {
            super(id, defaultValue);
        }

        @Override
        public String getValue() {
            return mGlobalPreferences.getString(getId(), getDefaultValue());
        }

        @Override
        public boolean setValue(String val) {
            // putString with null removes the key. So setValue(null), or resetToDefault on a
            // null-default field such as info_saved, deletes the entry, and getValue then returns
            // null.
            return mGlobalPreferences.edit().putString(getId(), val).commit();
        }
    }

    /**
     * LongPreference
     */
    public class LongPreference extends CommonPreference<Long> {
        /**
         * Private constructor, as for the Int, Boolean and enum wrappers, so instances can only be
         * made inside PreUtils.
         */
        private LongPreference(String id, long defaultValue) {
            super(id, defaultValue);
        }

        @Override
        public Long getValue() {
            // The Long default is unboxed for getLong. Reading a key stored with another type
            // throws ClassCastException, which only EnumIntPreference catches.
            return mGlobalPreferences.getLong(getId(), getDefaultValue());
        }

        @Override
        public boolean setValue(Long val) {
            // The Long is unboxed, so passing null throws NullPointerException; the same holds for
            // the Integer and Boolean setters.
            return mGlobalPreferences.edit().putLong(getId(), val).commit();
        }
    }


    /**
     * IntPreference
     */
    public class IntPreference extends CommonPreference<Integer> {
        private IntPreference(String id, int defaultValue) {
            super(id, defaultValue);
        }

        @Override
        public Integer getValue() {
            return mGlobalPreferences.getInt(getId(), getDefaultValue());
        }

        @Override
        public boolean setValue(Integer val) {
            return mGlobalPreferences.edit().putInt(getId(), val).commit();
        }
    }

    /**
     * BooleanPreference  布尔->true false
     */
    public class BooleanPreference extends CommonPreference<Boolean> {
        private BooleanPreference(String id, boolean defaultValue) {
            super(id, defaultValue);
        }

        @Override
        public Boolean getValue() {
            return mGlobalPreferences.getBoolean(getId(), getDefaultValue());
        }

        @Override
        public boolean setValue(Boolean val) {
            return mGlobalPreferences.edit().putBoolean(getId(), val).commit();
        }
    }


    /**
     * IntDynamicPreference
     */
    public class IntDynamicPreference extends CommonPreference<Integer> {
        /**
         * With no key and a null default, only the keyed overloads below are usable, because the
         * inherited getValue would unbox the null default.
         */
        public IntDynamicPreference() {
            super(null, null);
        }

        private IntDynamicPreference(String id, int defaultValue) {
            super(id, defaultValue);
        }

        @Override
        public Integer getValue() {
            return mGlobalPreferences.getInt(getId(), getDefaultValue());
        }

        @Override
        public boolean setValue(Integer val) {
            return mGlobalPreferences.edit().putInt(getId(), val).commit();
        }

        public boolean setValue(String key, int value) {
            return mGlobalPreferences.edit().putInt(key, value).commit();
        }

        /**
         * Keyed read for a name chosen at call time; returns 0 when the key is absent.
         */
        public int getValue(String key) {
            return mGlobalPreferences.getInt(key, 0);
        }
    }


    /**
     * StringDynamicPreference
     */
    public class StringDynamicPreference extends CommonPreference<String> {

        public StringDynamicPreference() {
            super(null, null);
        }

        public StringDynamicPreference(String id, String defaultValue) {
            super(id, defaultValue);
        }

        @Override
        public String getValue() {
            return mGlobalPreferences.getString(getId(), getDefaultValue());
        }

        @Override
        public boolean setValue(String val) {
            return mGlobalPreferences.edit().putString(getId(), val).commit();
        }

        public boolean setValue(String key, String value) {
            return mGlobalPreferences.edit().putString(key, value).commit();
        }

        /**
         * Keyed read that returns the empty string when the key is absent, unlike getValue(),
         * whose default comes from the constructor.
         */
        public String getValue(String key) {
            return mGlobalPreferences.getString(key, "");
        }
    }

    /**
     * 通过<T>构建设置和获取不同值类型的方法
     */
    public abstract class CommonPreference<T> {
        /**
         * 默认的key
         */
        private final String id;
        /**
         * 默认的值
         */
        private T defaultValue;

        /**
         * 初始化ID和默认值
         *
         * @param id           key
         * @param defaultValue 默认值
         */
        public CommonPreference(String id, T defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        /**
         * 获取该类成员变量的默认值，得到没有数据而产生的默认数据
         *
         * @return
         */
        protected T getDefaultValue() {
            return defaultValue;
        }

        /**
         * 获取ID
         *
         * @return
         */
        public String getId() {
            return id;
        }

        /**
         * 把偏好设置中key的值重置为默认值
         */
        public void resetToDefault() {
            // Writes the default rather than removing the key, so the key stays present
            // afterwards, except with a null String default, which removes it.
            setValue(getDefaultValue());
        }

        /**
         * 获取偏好设置中key的值，得到数据
         *
         * @return
         */
        public abstract T getValue();

        /**
         * 把val的值赋值给偏好设置中key值
         *
         * @param val
         * @return
         */
        public abstract boolean setValue(T val);


    }

    public class EnumIntPreference<E extends Enum<E>> extends CommonPreference<E> {

        /**
         * Lookup table for reads. The stored int is used as an index here, while setValue stores
         * ordinal(), so the array must list the constants in ordinal order.
         */
        private final E[] values;

        private EnumIntPreference(String id, E defaultValue, E[] values) {
            super(id, defaultValue);
            this.values = values;
        }

        @Override
        public E getValue() {
            try {
                // -1 marks a missing key. With values {A, B, C}, a stored 1 returns B, while -1 or
                // 5 fall outside 0..2 and return the default; reordering the enum changes what
                // saved numbers mean.
                int i = mGlobalPreferences.getInt(getId(), -1);
                if (i >= 0 && i < values.length)
                    return values[i];
            } catch (ClassCastException cce) {
                setValue(getDefaultValue());
            }
            return getDefaultValue();
        }

        @Override
        public boolean setValue(E val) {
            return mGlobalPreferences.edit().putInt(getId(), val.ordinal()).commit();
        }
    }

    //=============================
    //************自动保存登录用户信息
    //=============================

    /**
     * 用户地址info
     */
    public StringPreference lastloc_x = new StringPreference("lastlon", "");
    /**
     * The key string, not the field name, is what persists: lastloc_x uses "lastlon", lastloc_y
     * uses "lastlat", and last_code_type_job uses "last_code_type" with default -1. Renaming a key
     * leaves earlier saved values unread.
     */
    public StringPreference lastlocation = new StringPreference("lastlocation", "");
    public StringPreference lastloc_y = new StringPreference("lastlat", "");

    /*发布者上次位置*/
    public LongPreference last_code_type_publisher = new LongPreference("last_code_type_publisher", 0);
    /*找工作者用户上次位置*/
    public LongPreference last_code_type_job = new LongPreference("last_code_type", -1);

    /* 登录类型  1为发布者  2为求职者*/
    public IntPreference login_type = new IntPreference("login_type", 0);
    /*登录认证token jpush*/
    public StringPreference token = new StringPreference("token", "");
    /*个人信息*/
    public BooleanPreference is_vip = new BooleanPreference("is_vip", false);
    public StringPreference showname = new StringPreference("showname", "");
    public StringPreference showface = new StringPreference("showface", "");
    /*是否是第一次注册 走引导页*/
    public BooleanPreference FIRST_REGISTER = new BooleanPreference("FIRST_REGISTER", false);
    //默认是第一次打开 而且不会失去  等第一次打开了 这时候就=false
    public BooleanPreference IS_FIRST = new BooleanPreference("IS_FIRST", true);

    public StringPreference vip_expire = new StringPreference("vip_expire", "");
    public StringPreference icon_face = new StringPreference("icon_face", "");
    public StringPreference user_id = new StringPreference("user_id", "");
    public BooleanPreference tip_any_job = new BooleanPreference("tip_any_job", false);//求职者信息
    public BooleanPreference tip_any_msg = new BooleanPreference("tip_any_msg", false);//消息
    public BooleanPreference tip_any_order = new BooleanPreference("tip_any_order", false);//我的订单
    public BooleanPreference tip_any_job_order = new BooleanPreference("tip_any_job_order", false);//工作信息托管
    public BooleanPreference remember_pass_job = new BooleanPreference("remember_pass_job", false);//记住密码

    /**
     * Null default: getValue returns null, not an empty string, until something is saved.
     */
    public StringPreference info_saved = new StringPreference("info_saved", null);//登陆保存 的数据
    public BooleanPreference remember_pass_publisher = new BooleanPreference("remember_pass_publisher", false);//记住密码
    /*自己的邀请码*/
    public StringPreference code_self = new StringPreference("code_self", "");
    //jpush 标签设置
    public StringPreference is_jpush_usual_address = new StringPreference("is_jpush_usual_address", "");//常用地点设置标签
    public StringPreference is_jpush_live_address = new StringPreference("is_jpush_live_address", "");

    /**
     * The key matches Config.fabu_type, as login_type matches Config.login_type; an unset value
     * reads as 0.
     */
    public IntPreference fabu_type = new IntPreference("fabu_type", 0);


    /**
     * User names and passwords are stored as plain strings in this file, one pair for publisher
     * and one for job, each null until saved.
     */
    public StringPreference username_publisher = new StringPreference("username_publisher", null);
    public StringPreference userpass_publisher = new StringPreference("userpass_publisher", null);

    public StringPreference username_job = new StringPreference("username_job", null);
    public StringPreference userpass_job = new StringPreference("userpass_job", null);

}
