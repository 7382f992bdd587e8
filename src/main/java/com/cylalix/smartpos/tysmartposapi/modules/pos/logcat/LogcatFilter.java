/*
 * Builds the filter passed to TYLogcat.startLogcat: a remote flag, a timeout capped at ten
 * minutes, and conditions of marker types that each carry one string. Conditions are stored in a
 * map keyed by their concrete class. addCondition allows either one condition of any type or a
 * Package plus a Level, and throws IllegalArgumentException for anything else. TYLogcat reads the
 * flag, timeout and conditions back through the protected getters and maps each condition type to
 * its own intent extra.
 */
package com.cylalix.smartpos.tysmartposapi.modules.pos.logcat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @description logcat抓取筛选器
 * 用于设置logcat抓取的条件，如抓取的包名、tag值、key、日志等级level、process id
 * 注：
 * 1.除包名和日志等级level可同时添加以外，其它只能添加一个；
 */
public class LogcatFilter {

    /**
     * Ten minutes in milliseconds, 600000; it is also the default timeout.
     */
    private static final long MAX_TIMEOUT = 10*60*1000;

    /**
     * Keyed by condition.getClass(), so a key can hold at most one condition.
     */
    private Map<Class, Condition> conditions;
    private boolean isRemote;
    private long timeout = MAX_TIMEOUT;

    /**
     * Private, so create() is the only way to get an instance.
     */
    private LogcatFilter() {
        if (conditions == null) {
            conditions = new HashMap<>();
        } else {
            conditions.clear();
        }
    }

    public static LogcatFilter create() {
        return new LogcatFilter();
    }

    public LogcatFilter setRemote(boolean isRemote) {
        this.isRemote = isRemote;
        return this;
    }

    public LogcatFilter setTimeout(long timeout) {
        // Values above the cap are clamped, for example setTimeout(900000) stores 600000; smaller
        // values are kept as given.
        this.timeout = Math.min(timeout, MAX_TIMEOUT);
        return this;
    }

    /**
     * Rules traced through the branches: into an empty map, any condition is accepted. When a
     * Package is present, only a Level may be added, and it replaces an earlier Level. When only a
     * Level is present, only a Package may be added. Every other combination throws, for example a
     * Tag after a Package, or a second Tag.
     */
    public LogcatFilter addCondition(Condition condition) {
        if (conditions.isEmpty()) {
            conditions.put(condition.getClass(), condition);
        } else {
            if (conditions.get(Package.class) != null) {
                if (condition instanceof Level) {
                    conditions.put(condition.getClass(), condition);
                } else {
                    throw new IllegalArgumentException("Only package name and level can be filtered at the same time!!!");
                }
            } else if (conditions.get(Level.class) != null) {
                if (condition instanceof Package) {
                    conditions.put(condition.getClass(), condition);
                } else {
                    throw new IllegalArgumentException("Only package name and level can be filtered at the same time!!!");
                }
            } else {
                throw new IllegalArgumentException("Too many filter conditions!!!");
            }

        }
        return this;
    }

    protected boolean isRemote() {
        return isRemote;
    }

    protected long getTimeout() {
        return timeout;
    }

    /**
     * Returns a new list on each call, so changing it does not touch the filter; the order follows
     * HashMap iteration and is not defined.
     */
    protected List<Condition> getConditions() {
        List<Condition> list = new ArrayList<>();
        Set<Class> keys = conditions.keySet();
        for (Class key : keys) {
            list.add(conditions.get(key));
        }
        return list;
    }

    @Override
    public String toString() {
        return "LogcatFilter{" +
                "isRemote=" + isRemote +
                ", timeout=" + timeout +
                ", conditions=" + conditions +
                '}';
    }

    /**
     * 标识接口，用于标识筛选条件的类型
     */
    public interface Condition {

    }

    /**
     * 包名信息，logcat筛选条件
     */
    public final static class Package implements Condition {
        /**
         * Sent by TYLogcat as the "packageName" extra.
         */
        private String pkgName;

        private Package() {
        }

        public Package(String pkgName) {
            this.pkgName = pkgName;
        }

        public String getPkgName() {
            return pkgName;
        }
    }

    /**
     * 日志TAG信息，logcat筛选条件
     */
    public final static class Tag implements Condition {
        private String tag;

        private Tag() {
        }

        public Tag(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    /**
     * key信息，logcat筛选条件
     */
    public final static class Key implements Condition {
        private String key;

        private Key() {
        }

        public Key(String Key) {
            this.key = Key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * 日志等级信息，logcat筛选条件
     */
    public final static class Level implements Condition {
        private String level;

        private Level() {
        }

        public Level(String level) {
            this.level = level;
        }

        public String getLevel() {
            return level;
        }
    }

    /**
     * 进程id信息，logcat筛选条件
     */
    public final static class Pid implements Condition {
        private String pid;

        private Pid() {
        }

        public Pid(String pid) {
            this.pid = pid;
        }

        public String getPid() {
            return pid;
        }
    }
}
