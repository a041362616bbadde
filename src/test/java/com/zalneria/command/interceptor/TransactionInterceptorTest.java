/*
 * Runs an insert action through an executor wrapped by a transaction interceptor over an in-memory
 * H2 database. A normal return commits, a thrown exception rolls back and reaches the caller
 * unchanged, and a failing commit surfaces as Spring's TransactionSystemException. Each test
 * starts from a freshly recreated note table.
 */
package com.zalneria.command.interceptor;

import static com.zalneria.command.CommandExecutorTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.zalneria.command.ActionSupport;
import com.zalneria.command.CommandExecutor;
import com.zalneria.command.CommandExecutorTest.EchoRequest;
import com.zalneria.command.CommandExecutorTest.EchoResponse;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.TransactionSystemException;

public class TransactionInterceptorTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
     * template and the transaction manager, which open their own connections, see the same table.
     */
    private final DriverManagerDataSource dataSource =
            new DriverManagerDataSource("jdbc:h2:mem:tx;DB_CLOSE_DELAY=-1");
    private final JdbcTemplate jdbc = new JdbcTemplate(dataSource);
    private CommandExecutor executor;

    /** Inserts the text, then throws when it is "fail". */
    public class InsertAction extends ActionSupport<EchoRequest, EchoResponse> {
        /**
         * An inner, non-static class, so it can reach the test's jdbc template and dataSource; the
         * insert happens before either failure branch, so every request writes a row first.
         */
        public EchoResponse execute(EchoRequest request) {
            jdbc.update("insert into note(text) values (?)", request.getText());
            if ("close".equals(request.getText())) {
                // the commit then fails
                try {
                    // Inside a Spring-managed transaction this returns the transaction's own bound
                    // connection, so closing it is what breaks the later commit.
                    DataSourceUtils.getConnection(dataSource).close();
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
            if ("fail".equals(request.getText())) {
                throw new IllegalStateException("boom");
            }
            return new EchoResponse();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Dropping and recreating the table keeps rows from earlier tests out of the list
        // assertion.
        jdbc.execute("drop table if exists note");
        jdbc.execute("create table note(text varchar(20))");
        TransactionInterceptor interceptor = new TransactionInterceptor();
        interceptor.setTransactionManager(new DataSourceTransactionManager(dataSource));
        executor = new CommandExecutor();
        executor.setActions(Collections.singletonMap("insert", new InsertAction()));
        executor.setInterceptors(List.of(interceptor));
        executor.afterPropertiesSet();
    }

    @Test
    public void commitsOnReturnAndRollsBackOnThrow() {
        executor.process("insert", request("kept"));
        try {
            executor.process("insert", request("fail"));
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("boom", expected.getMessage());
        }
        // Only "kept" remains: the "fail" row was inserted and then rolled back when the action
        // threw.
        assertEquals(List.of("kept"), jdbc.queryForList("select text from note", String.class));
    }

    @Test
    public void aFailedCommitIsThrownAsItIs() {
        try {
            // The catch names TransactionSystemException, so the commit error must come out
            // without being wrapped in another type.
            executor.process("insert", request("close"));
            fail();
        } catch (TransactionSystemException expected) {
        }
    }
}
