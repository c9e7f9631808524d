/*
 * Runs ibatis statements through the SqlMapClient bean from ibatis/context.xml, then checks the
 * spans they produce on the shared broker. It looks at the SQL with its values inlined, the
 * statement id, the orm tag, the remote service name and the client kind. It also checks that the
 * count statement reports no span.
 */
package com.calvatro.architecture.trace.ibatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.calvatro.architecture.trace.example.KafkaBroker;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import zipkin2.Span;

public class SqlMapClientFactoryBeanTest {

    @Test
    public void statementsRunThroughTheWrapperAreReported() throws Exception {
        // Started before the context is built, because the broker sets global.config.path and
        // zk.address, which the beans may read as they are created.
        KafkaBroker broker = KafkaBroker.start();
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("ibatis/context.xml");
        SqlMapClient client = context.getBean(SqlMapClient.class);
        // The table has to exist before the insert, rename and queries run against it.
        client.update("createTable");
        Map<String, Object> person = new HashMap<>();
        person.put("id", 1);
        person.put("name", "bob");
        client.insert("insert", person);
        person.put("name", "ann");
        client.update("rename", person);
        assertEquals(1, client.queryForObject("count"));
        assertEquals(Collections.singletonList("ann"), client.queryForList("byName", "ann"));
        // Spans arrive asynchronously through Kafka, so they are awaited only after all statements
        // have run.
        context.close();

        // Matching on the SQL with its values inlined (1 and 'bob') singles out this run's span
        // among everything the shared broker holds.
        Span insert = broker.awaitSpan(s -> "insert into person(id, name) values (1, 'bob')".equals(s.tags().get("query.sql")));
        assertEquals("insert(db)", insert.name());
        assertEquals("insert", insert.tags().get("query.statement.id"));
        assertEquals("ibatis", insert.tags().get("orm"));
        assertEquals("ibatis", insert.remoteServiceName());
        broker.awaitSpan(s -> "update person set name = 'ann' where id = 1".equals(s.tags().get("query.sql")));
        Span select = broker.awaitSpan(s -> "select name from person where name = 'ann'".equals(s.tags().get("query.sql")));
        assertEquals("select(db)", select.name());
        // Database calls are reported as client spans.
        assertEquals(Span.Kind.CLIENT, select.kind());
        // ignoreSet
        assertFalse(broker.getSpans().stream().anyMatch(s -> "count".equals(s.tags().get("query.statement.id"))));
    }
}
