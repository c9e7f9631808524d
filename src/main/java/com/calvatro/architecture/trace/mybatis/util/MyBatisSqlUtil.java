package com.calvatro.architecture.trace.mybatis.util;

import com.calvatro.architecture.trace.utils.SqlTraceUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.ParameterMode;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.Configuration;

/**
 * Reads a MyBatis statement's bound parameter values the way MyBatis sets them.
 */
public class MyBatisSqlUtil {

    /**
     * The values of the input parameters, rendered as SQL text in placeholder order. A value comes
     * from an additional parameter, the parameter itself when it is a single value MyBatis has a
     * type handler for, or else a property of the bean or Map.
     */
    public static List<String> getAllParams(MappedStatement ms, BoundSql boundSql) {
        Configuration configuration = ms.getConfiguration();
        Object parameterObject = boundSql.getParameterObject();
        SqlTraceUtil.ParamResolveHelper helper = new SqlTraceUtil.ParamResolveHelper();
        List<String> params = new ArrayList<>();
        MetaObject metaObject = null;
        for (ParameterMapping mapping : boundSql.getParameterMappings()) {
            if (mapping.getMode() == ParameterMode.OUT) {
                continue;
            }
            String property = mapping.getProperty();
            Object value;
            if (boundSql.hasAdditionalParameter(property)) {
                value = boundSql.getAdditionalParameter(property);
            } else if (parameterObject == null) {
                value = null;
            } else if (configuration.getTypeHandlerRegistry().hasTypeHandler(parameterObject.getClass())) {
                value = parameterObject;
            } else {
                if (metaObject == null) {
                    metaObject = configuration.newMetaObject(parameterObject);
                }
                value = metaObject.getValue(property);
            }
            Integer jdbcType = mapping.getJdbcType() == null ? SqlTraceUtil.getJdbcType(value) : mapping.getJdbcType().TYPE_CODE;
            params.add(SqlTraceUtil.dealJdbcType(jdbcType, value, helper));
        }
        return params;
    }
}
