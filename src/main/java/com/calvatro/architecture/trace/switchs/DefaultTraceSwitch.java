/*
 * Decides, for each LogType, whether trace logs and their parameters are recorded, and keeps one
 * LogSwitch per type in a static map. The static initializer first probes the classpath for
 * optional jars, then loads five log types. If the ZooKeeper, OCC and OMA jars are not all
 * present, every type is fully enabled. Otherwise each type's config is read from its ZooKeeper
 * node, and a SwitchListener reloads it on every change. The config merges a root switch with a
 * per-project or default switch, and the OCC environment picks looser defaults outside prod.
 */
package com.calvatro.architecture.trace.switchs;

import com.calvatro.architecture.caddy.common.utils.ProjectUtil;
import com.calvatro.architecture.trace.constant.LogType;
import com.calvatro.architecture.trace.dto.swicth.LogSwitch;
import com.calvatro.architecture.trace.dto.swicth.LogSwitchPO;
import com.calvatro.soa.common.util.ZkUtil;
import com.calvatro.swift.occ.client.spring.OccPropertiesLoaderUtils;
import com.calvatro.zk.client.ZkClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTraceSwitch implements TraceSwitch {

    private static final Logger logger = LoggerFactory.getLogger(DefaultTraceSwitch.class);

    // log type switch map
    protected static Map<LogType, LogSwitch> switchMap = new HashMap<>();

    /**
     * These classpath probe results start true, and only checkJarInStatus sets them to false.
     */
    protected static boolean ZIPKIN_JAR_IN = true;

    protected static boolean OMA_JAR_IN = true;

    protected static boolean ZK_JAR_IN = true;

    protected static boolean OCC_JAR_IN = true;

    protected static final String LOG_PREFIX = "trace switch ";

    static {
        // The jar flags must be set before any load, because loadAndListenSwitch checks
        // inCompanyStatus to choose between enabling everything and reading ZooKeeper.
        checkJarInStatus();
        loadAndListenSwitch(LogType.DB);
        loadAndListenSwitch(LogType.SOA);
        loadAndListenSwitch(LogType.MVC);
        loadAndListenSwitch(LogType.OCACHE);
        loadAndListenSwitch(LogType.CLOUD);
    }


    /**
     * Puts an empty LogSwitch first so the map has an entry even if the ZooKeeper read below
     * fails. Outside company status it enables everything and never touches ZooKeeper. Otherwise
     * it loads the current value once, then subscribes so that later node changes call loadSwitch
     * again. Errors are logged and swallowed, which leaves the placeholder or the previous entry
     * in place.
     */
    public static void loadAndListenSwitch(LogType logType) {
        if (!switchMap.containsKey(logType)) {
            switchMap.put(logType, new LogSwitch());
        }
        if (!inCompanyStatus()) {
            switchMap.get(logType).enableAll();
            return;
        }

        try {
            ZkClient zkClient = ZkUtil.getZkClientInstance();
            loadSwitch(logType);
            zkClient.subscribeDataChanges(logType.getZkSwitchPath(), SwitchListener.getIntance(logType));
        } catch (Throwable e) {
            logger.error(" {} load Mysql Switch error ", LOG_PREFIX, e);
        }
    }

    /**
     * Reads the type's ZooKeeper node, creating it and its parents when absent, and turns it into
     * a LogSwitch. The map put is the last step, so on any exception the previous entry stays.
     */
    public static void loadSwitch(LogType logType) {
        try {
            if (logger.isInfoEnabled()) logger.info(" {} begin load :{}", LOG_PREFIX, logType);
            ZkClient zkClient = ZkUtil.getZkClientInstance();
            if (!zkClient.exists(logType.getZkSwitchPath())) {
                zkClient.createPersistent(logType.getZkSwitchPath(), true);
            }
            byte[] data = zkClient.readRawData(logType.getZkSwitchPath(), true);
            LogSwitchPO logSwitchPO = LogSwitchPO.getInstance(data);

            // The node holds bytes that LogSwitchPO cannot parse. The node is emptied, and this
            // load falls through to the no-config branch below.
            if (data != null && data.length > 0 && logSwitchPO == null) {
                if (logger.isInfoEnabled())
                    logger.info("logSwitchPO is null. {} Serialize to logSwitchPO failure. clear {} value", logType.getZkSwitchPath(), logType.getZkSwitchPath());
                zkClient.writeRawData(logType.getZkSwitchPath(), new byte[0]);
            }

            if (logger.isInfoEnabled()) {
                logger.info(" trace switch read zk path:{} return data is :{}", logType.getZkSwitchPath(), logSwitchPO);
            }

            LogSwitch logSwitch = new LogSwitch();
            if (logSwitchPO != null) {
                String poolName = ProjectUtil.getProjectName();
                if (logger.isInfoEnabled()) logger.info("{} get current project name is {}", LOG_PREFIX, poolName);
                logSwitch = getFinalSwitch(poolName, logSwitchPO, logType);
            } else {
                // With no usable config, everything is enabled outside prod, while in prod log
                // recording is turned off.
                if (inDevStatus()) {
                    logSwitch.enableAll();
                } else {
                    logSwitch.disableRecordLog();
                }
            }
            switchMap.put(logType, logSwitch);
        } catch (Throwable e) {
            logger.error(" load switch {} error ", logType, e);
        }
    }

    /**
     * Merges the root switch with the project's own switch. The record and param flags are true
     * only when both switches agree. For maxParamLength the smaller set value wins, so root 300
     * and user 1000 give 300. If only one side is set, that value is used. If neither is set, the
     * limit is Integer.MAX_VALUE outside prod and 500 in prod.
     */
    private static LogSwitch getFinalSwitch(String poolName, LogSwitchPO logSwitchPO, LogType logType) {
        LogSwitch userSwitch = getUserSwitch(poolName, logSwitchPO, logType);
        LogSwitch finalSwitch;
        if (logSwitchPO.getRootSwitch() != null) {
            LogSwitch rootSwitch = logSwitchPO.getRootSwitch();
            Integer maxParamLength;
            if (rootSwitch.getMaxParamLength() == null) {
                if (inDevStatus()) {
                    maxParamLength = userSwitch.getMaxParamLength() == null ? Integer.MAX_VALUE : userSwitch.getMaxParamLength();
                } else {
                    maxParamLength = userSwitch.getMaxParamLength() == null ? 500 : userSwitch.getMaxParamLength();
                }
            } else {
                if (userSwitch.getMaxParamLength() == null) {
                    maxParamLength = rootSwitch.getMaxParamLength();
                } else {
                    maxParamLength = rootSwitch.getMaxParamLength() > userSwitch.getMaxParamLength() ? userSwitch.getMaxParamLength() : rootSwitch.getMaxParamLength();
                }
            }
            finalSwitch = new LogSwitch(rootSwitch.isRecordSwitch() && userSwitch.isRecordSwitch(),
                    rootSwitch.isRecordParam() && userSwitch.isRecordParam(), maxParamLength);
            if (logger.isInfoEnabled()) logger.info("{} root switch => {}", LOG_PREFIX, rootSwitch);
        } else {
            // Without a root switch the user switch is used as is, with two prod exceptions:
            // recording also needs the type's default prod status, and a missing length becomes
            // 500.
            if (inDevStatus()) {
                finalSwitch = new LogSwitch(userSwitch.isRecordSwitch(),
                        userSwitch.isRecordParam(),
                        userSwitch.getMaxParamLength() == null ? Integer.MAX_VALUE : userSwitch.getMaxParamLength());
            } else {
                finalSwitch = new LogSwitch(logType.isDefaultProdStatus() && userSwitch.isRecordSwitch(),
                        userSwitch.isRecordParam(),
                        userSwitch.getMaxParamLength() == null ? 500 : userSwitch.getMaxParamLength());
            }
            logger.info("{} root switch is null. ", LOG_PREFIX);
        }
        return finalSwitch;
    }

    /**
     * Picks a switch in priority order: the entry for this project name, then the config's default
     * switch, then a built-in one. The built-in switch outside prod turns everything on with no
     * length limit. In prod it records according to the type's default prod status, keeps params
     * on and caps length at 500.
     */
    private static LogSwitch getUserSwitch(String poolName, LogSwitchPO logSwitchPO, LogType logType) {
        if (logSwitchPO.contain(poolName)) {
            return logSwitchPO.getPoolSwitch().get(poolName);
        } else {
            if (logger.isInfoEnabled()) logger.info("{} the pool:{} switch config not found.search default switch config", LOG_PREFIX, poolName);
            LogSwitch defaultSwitch = logSwitchPO.getDefaultSwitch();
            if (defaultSwitch != null) {
                return defaultSwitch;
            }
            if (logger.isInfoEnabled()) logger.info("{} default switch config not found.decide is online environment?", LOG_PREFIX, poolName);
            if (inDevStatus()) {
                if (logger.isInfoEnabled()) logger.info("{} current environment: offline. LogSwitch=> LogSwitch{recordSwitch=true , recordParam=true}", LOG_PREFIX);
                return new LogSwitch(true, true, Integer.MAX_VALUE);
            } else {
                LogSwitch onlineSwitch = new LogSwitch(logType.isDefaultProdStatus(), true, 500);
                if (logger.isInfoEnabled()) logger.info("{} current environment: online. LogSwitch=> {}", LOG_PREFIX, onlineSwitch);
                return onlineSwitch;
            }
        }
    }

    /**
     * Probes optional dependencies with Class.forName. Each group sets its own flag to false if
     * any class in it fails to load, and catching Throwable also covers linkage errors. The Zipkin
     * flag needs both brave and the span builder.
     */
    public static void checkJarInStatus() {
        try {
            Class.forName("brave.Span");
            Class.forName("com.calvatro.architecture.trace.builder.SpanLogBuilder");
        } catch (Throwable e) {
            ZIPKIN_JAR_IN = false;
        }
        try {
            Class.forName("com.calvatro.soa.common.util.ZkUtil");
            Class.forName("com.calvatro.zk.client.IZkDataListener");
        } catch (Throwable e) {
            logger.error(" can not found osoa dto or sender ");
            ZK_JAR_IN = false;
        }

        try {
            Class.forName("com.calvatro.monitor.dto.ClientBizLog");
            Class.forName("com.calvatro.oma.monitor.utils.MonitorJmsSendUtil");
        } catch (Throwable e) {
            logger.error(" can not found osoa dto or sender ");
            OMA_JAR_IN = false;
        }

        try {
            Class.forName("com.calvatro.swift.occ.client.spring.OccPropertiesLoaderUtils");
        } catch (Throwable e) {
            logger.error(" can not found occ jar ");
            OCC_JAR_IN = false;
        }

    }

    /**
     * Reads only the DB entry and skips the temporary switch check that record applies.
     */
    public static boolean mysqlRecorded() {
        boolean record = switchMap.get(LogType.DB).recordLog();
        if (logger.isDebugEnabled()) {
            logger.debug("{} mysql switch {} ", LOG_PREFIX, record);
        }
        return record;
    }

    /**
     * Returns true only when the type's configured switch allows logging and
     * CurrentTempTraceSwitch.record also returns true for that type.
     */
    public static boolean record(LogType logType) {
        boolean record = switchMap.get(logType).recordLog() && CurrentTempTraceSwitch.record(logType);
        if (logger.isTraceEnabled()) {
            logger.trace("{} logType {} switch {} ", LOG_PREFIX, logType, switchMap.get(logType));
        }
        return record;
    }

    public static boolean recordParam(LogType logType) {
        boolean record = switchMap.get(logType).recordParam();
        if (logger.isTraceEnabled()) {
            logger.trace("{} logType {} switch {} ", LOG_PREFIX, logType, switchMap.get(logType));
        }
        return record;
    }

    @Override
    public boolean recordLog(LogType logType) {
        // Uses the same map lookup as record but skips the CurrentTempTraceSwitch check.
        boolean record = switchMap.get(logType).recordLog();
        if (logger.isTraceEnabled()) {
            logger.trace("{} logType {} switch {} ", LOG_PREFIX, logType, record);
        }
        return record;
    }

    public static boolean soaJarIn() {
        return ZK_JAR_IN;
    }

    public static boolean inCompanyStatus() {
        // ZooKeeper, OCC and OMA must all be present, and the Zipkin flag plays no part.
        return ZK_JAR_IN && OCC_JAR_IN && OMA_JAR_IN;
    }


    public static boolean inDevStatus() {
        // Only the exact, case-sensitive value prod counts as production. Any other value, such as
        // test, and a blank env both count as development.
        String env = OccPropertiesLoaderUtils.getEnv();
        if (StringUtils.isBlank(env)) {
            return true; //开发环境 默认开启
        }
        if ("prod".equals(env)) {
            return false;
        }
        return true;
    }

    public static boolean zipkinJarIn() {
        return ZIPKIN_JAR_IN;
    }
}
