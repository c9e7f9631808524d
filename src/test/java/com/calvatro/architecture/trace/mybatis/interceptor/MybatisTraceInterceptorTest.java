/*
 * Builds one MyBatis configuration over an in-memory H2 database with two interceptors,
 * WhileRunning and MybatisTraceInterceptor, and checks on the shared broker the spans that mapper
 * calls produce. Each test finds its span by the SQL with values inlined, so the tests use ids
 * that differ from one another. The WhileRunning hook lets a test run code while a traced
 * statement is open. Tests use it to query from a second thread mid-statement and to switch
 * tracing off mid-statement.
 */
package com.calvatro.architecture.trace.mybatis.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calvatro.architecture.trace.example.KafkaBroker;
import com.calvatro.architecture.trace.utils.TracePropertiesUtil;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

import zipkin2.Span;

public class MybatisTraceInterceptorTest {

    /**
     * Annotated statements; broken selects from a table that is never created, so it fails on
     * every call.
     */
    public interface PersonMapper {
        @Update("create table if not exists person(id int primary key, name varchar(50), born timestamp)")
        void createTable();

        @Insert("INSERT INTO person(id, name, born) VALUES (#{id}, #{name}, #{born})")
        int insert(Map<String, Object> person);

        @Update("UPDATE person SET name = #{name} WHERE id = #{id}")
        int rename(@Param("id") int id, @Param("name") String name);

        @Select("SELECT name FROM person WHERE id = #{id}")
        String name(int id);

        @Select("SELECT count(*) FROM person WHERE name = #{name}")
        int count(String name);

        @Select("SELECT * FROM missing_table WHERE id = #{id}")
        String broken(int id);
    }

    /**
     * Added before the trace interceptor, so it runs inside it: its hook runs while a traced
     * statement is open.
     */
    @Intercepts(@Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}))
    public static class WhileRunning implements Interceptor {
        // Static and volatile because a test thread sets it and whichever thread runs the next
        // query reads it.
        static volatile Callable<?> hook;

        @Override
        public Object intercept(Invocation invocation) throws Throwable {
            Callable<?> next = hook;
            // Cleared before the call so the hook runs once: the query it starts on another thread
            // passes through this interceptor too and finds no hook.
            hook = null;
            if (next != null) {
                next.call();
            }
            return invocation.proceed();
        }
    }

    static KafkaBroker broker;
    static SqlSessionFactory factory;

    @BeforeClass
    public static void setUp() throws Exception {
        broker = KafkaBroker.start();
        Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(),
                new UnpooledDataSource("org.h2.Driver", "jdbc:h2:mem:mybatis;DB_CLOSE_DELAY=-1", "sa", "")));
        configuration.addMapper(PersonMapper.class);
        MybatisTraceInterceptor interceptor = new MybatisTraceInterceptor();
        Properties properties = new Properties();
        // A comma-separated list: the count statement's full id, followed by a blank item and an
        // empty item next to it.
        properties.setProperty("ignoreIds", PersonMapper.class.getName() + ".count, ,");
        properties.setProperty("enabled", "true");
        interceptor.setProperties(properties);
        configuration.addInterceptor(new WhileRunning());
        // MyBatis wraps the executor in the order of addition, so this later plugin becomes the
        // outer proxy.
        configuration.addInterceptor(interceptor);
        factory = new SqlSessionFactoryBuilder().build(configuration);
        // Autocommit sessions make each write visible to the connections that later sessions open.
        try (SqlSession session = factory.openSession(true)) {
            session.getMapper(PersonMapper.class).createTable();
        }
    }

    private static Span sqlSpan(String sql) throws InterruptedException {
        return broker.awaitSpan(s -> sql.equals(s.tags().get("query.sql")));
    }

    private static String name(int id) {
        // Opens its own session, so it can be called from any thread.
        try (SqlSession session = factory.openSession(true)) {
            return session.getMapper(PersonMapper.class).name(id);
        }
    }

    @Test
    public void eachStatementGivesAClientSpanWithItsValues() throws Exception {
        try (SqlSession session = factory.openSession(true)) {
            PersonMapper mapper = session.getMapper(PersonMapper.class);
            Map<String, Object> person = new HashMap<>();
            person.put("id", 1);
            // The apostrophe and the Timestamp check the inlining. The span below expects
            // 'O''Neil' with the quote doubled and the time quoted in Timestamp.toString form,
            // 1990-05-06 07:08:09.0.
            person.put("name", "O'Neil");
            person.put("born", Timestamp.valueOf("1990-05-06 07:08:09"));
            mapper.insert(person);
            mapper.rename(1, "ann");
            assertEquals("ann", mapper.name(1));
        }
        Span insert = sqlSpan("INSERT INTO person(id, name, born) VALUES (1, 'O''Neil', '1990-05-06 07:08:09.0')");
        assertEquals("insert(db)", insert.name());
        assertEquals(Span.Kind.CLIENT, insert.kind());
        assertEquals("mybatis", insert.tags().get("orm"));
        assertEquals(PersonMapper.class.getName() + ".insert", insert.tags().get("query.statement.id"));
        assertEquals("update(db)", sqlSpan("UPDATE person SET name = 'ann' WHERE id = 1").name());
        assertEquals("select(db)", sqlSpan("SELECT name FROM person WHERE id = 1").name());
    }

    @Test
    public void failingStatementIsTaggedAndRethrown() throws Exception {
        try (SqlSession session = factory.openSession(true)) {
            session.getMapper(PersonMapper.class).broken(7);
            // Reached only if the statement does not throw.
            fail("the statement must fail");
        } catch (PersistenceException e) {
            // H2 upper-cases unquoted names, so its message names MISSING_TABLE.
            assertTrue(e.getMessage().contains("MISSING_TABLE"));
        }
        Span span = sqlSpan("SELECT * FROM missing_table WHERE id = 7");
        // The failure text is kept in the error.detail tag of the span for id 7.
        assertTrue(span.tags().get("error.detail").contains("MISSING_TABLE"));
    }

    @Test
    public void ignoredStatementRunsUntraced() throws Exception {
        try (SqlSession session = factory.openSession(true)) {
            PersonMapper mapper = session.getMapper(PersonMapper.class);
            assertEquals(0, mapper.count("nobody"));
            // Waiting for the 404 span, which is sent after count, gives any span from count time
            // to arrive before the absence check.
            mapper.name(404);
        }
        sqlSpan("SELECT name FROM person WHERE id = 404");
        assertFalse(broker.getSpans().stream().anyMatch(s -> String.valueOf(s.tags().get("query.sql")).contains("nobody")));
    }

    @Test
    public void statementsOnTwoThreadsAtOnceKeepTheirOwnSpans() throws Exception {
        // Runs inside the open statement for id 11 and finishes query 12 on another thread before
        // 11 continues. Both spans must then appear with their own SQL.
        WhileRunning.hook = () -> {
            Thread other = new Thread(() -> name(12));
            other.start();
            other.join();
            return null;
        };
        name(11);
        sqlSpan("SELECT name FROM person WHERE id = 12");
        sqlSpan("SELECT name FROM person WHERE id = 11");
    }

    @Test
    public void tracingSwitchedOffDuringAStatementKeepsItsError() throws Exception {
        Field field = TracePropertiesUtil.class.getDeclaredField("properties");
        field.setAccessible(true);
        // The static Properties behind TracePropertiesUtil, changed in place by reflection.
        Properties settings = (Properties) field.get(null);
        // Tracing is switched off only after the trace interceptor has started the statement.
        WhileRunning.hook = () -> settings.setProperty("trace.enable", "false");
        try (SqlSession session = factory.openSession(true)) {
            // The statement's own failure must still reach the caller, even though tracing was
            // switched off between its start and end.
            session.getMapper(PersonMapper.class).broken(8);
            fail("the statement must fail");
        } catch (PersistenceException e) {
            assertTrue(e.getMessage().contains("MISSING_TABLE"));
        } finally {
            // Restored in finally so that later tests run traced.
            settings.setProperty("trace.enable", "true");
        }
    }
}
