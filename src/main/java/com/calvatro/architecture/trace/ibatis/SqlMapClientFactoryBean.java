/*
 * Spring factory bean that builds the iBatis client as usual, then swaps the SqlExecutor held by
 * the client's SqlMapExecutorDelegate for a SqlExecutorWrapper, so statements run through the
 * tracing wrapper. ignoreSet and enabled are handed to the wrapper when getObject runs, so they
 * must be set before then. Later changes to enabled are not seen, while the same ignoreSet
 * instance stays shared. Each failure along the way is logged and the client is still returned,
 * untraced.
 */
package com.calvatro.architecture.trace.ibatis;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.execution.SqlExecutor;
import com.ibatis.sqlmap.engine.impl.SqlMapClientImpl;
import com.ibatis.sqlmap.engine.impl.SqlMapExecutorDelegate;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlMapClientFactoryBean extends org.springframework.orm.ibatis.SqlMapClientFactoryBean {

    private static final Logger logger = LoggerFactory.getLogger(SqlMapClientFactoryBean.class);

    protected SqlMapClient sqlMapClient;
    protected SqlExecutor sqlExecutor;

    private Set<String> ignoreSet;
    private boolean enabled = true;

    private static Method getSqlExecutorMethod = null;


    @Override
    public SqlMapClient getObject() {
        sqlMapClient = super.getObject();
        if (sqlMapClient instanceof SqlMapClientImpl) {
            SqlMapClientImpl impl = (SqlMapClientImpl) sqlMapClient;
            sqlExecutor = impl.getSqlExecutor();
            if (sqlExecutor != null) {
                SqlExecutor proxySqlExecutor = null;
                try {
                    proxySqlExecutor = createProxyForSqlExecutor(sqlExecutor);
                } catch (Exception e) {
                    logger.error(" some thing wrong when create proxySqlExecutor ,current sqlExecutor is {}", sqlExecutor,e);
                }
                // swap the delegate's private sqlExecutor field for the tracing one
                if(proxySqlExecutor != null){
                    try {
                        SqlMapExecutorDelegate delegate = impl.getDelegate();
                        // Reflection writes the private field named sqlExecutor on
                        // SqlMapExecutorDelegate. If the field is missing, NoSuchFieldException is
                        // caught and logged, and the original executor stays in place.
                        Field setSqlExecutorField = SqlMapExecutorDelegate.class.getDeclaredField("sqlExecutor");
                        setSqlExecutorField.setAccessible(true);
                        setSqlExecutorField.set(delegate,proxySqlExecutor);
                    }catch (Exception e){
                        logger.error(" some thing wrong when reset sqlExecutor " ,e);
                    }
                }

            } else {
                // With no executor to replace, the client is returned as built.
                logger.warn(" sqlExecutor null ,will do no thing with ibatis trace interceptor ");
            }
            return sqlMapClient;
        }

        // Any other SqlMapClient type is returned as built, without tracing.
        logger.error(" raw ibatis must instance of SqlMapClientImpl.class, current is {} ",sqlMapClient);
        return sqlMapClient;
    }

    /**
     * Gives the wrapper the current ignoreSet reference and enabled value.
     */
    public SqlExecutor createProxyForSqlExecutor(SqlExecutor sqlExecutor) {
        return new SqlExecutorWrapper(
                ignoreSet, enabled);
    }

    public Set<String> getIgnoreSet() {
        return ignoreSet;
    }

    public void setIgnoreSet(Set<String> ignoreSet) {
        this.ignoreSet = ignoreSet;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
