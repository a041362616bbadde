/*
 * Runs each command inside a transaction from the configured Spring transaction manager, using the
 * default definition. The transaction is committed when the command returns normally and rolled
 * back when it throws, after which the same throwable is rethrown. If the rollback itself fails,
 * the original exception is logged and the rollback failure is thrown in its place. The
 * transaction manager must be set before the first command runs; afterPropertiesSet only warns
 * when it is missing.
 */
package com.zalneria.command.interceptor;

import com.zalneria.command.ActionInvocation;
import com.zalneria.command.CommandFilterInterceptor;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * TransactionInterceptor.java<br/>
 * 
 * 开启事务，配置一个 transaction manager！
 */
public class TransactionInterceptor extends CommandFilterInterceptor
		implements InitializingBean {

	private static final Log logger = LogFactory
			.getLog(TransactionInterceptor.class);

	protected PlatformTransactionManager transactionManager;

	protected DataSource dataSource;

	@Override
	protected void doIntercept(ActionInvocation invocation) throws Throwable {

		// The transaction begins before the try, so if it cannot be started the exception
		// propagates and no rollback is attempted.
		TransactionStatus status = beginTransaction();

		try {
			invocation.invoke();
		} catch (Throwable ex) {
			completeTransactionAfterThrowing(status, ex);
			// After rollback the original throwable is rethrown unchanged, so outer interceptors
			// see the command's own failure.
			throw ex;
		}
		// Outside the try: a failed commit has completed the transaction, so it is thrown as it
		// is, not hidden by a rollback.
		commitTransaction(status);

	}

	protected TransactionStatus beginTransaction() {
		if (logger.isTraceEnabled()) {
			logger.trace("Begin transaction ..");
		}
		// Spring's default definition uses required propagation, so a command called within an
		// existing transaction joins it instead of starting a new one.
		TransactionDefinition definition = new DefaultTransactionDefinition();
		return transactionManager.getTransaction(definition);
	}

	protected void commitTransaction(TransactionStatus status) {
		// A null status means there is nothing to commit, and the same holds for rollback below.
		if (status == null) {
			return;
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Completing transaction ..");
		}
		this.transactionManager.commit(status);
	}

	protected void completeTransactionAfterThrowing(TransactionStatus status,
			Throwable ex) {
		if (status == null) {
			return;
		}
		if (logger.isTraceEnabled()) {
			logger.trace("Completing transaction after exception: " + ex);
		}
		try {
			this.transactionManager.rollback(status);
		} catch (TransactionSystemException ex2) {
			// The original exception is logged here because the exception thrown next replaces it
			// for the caller.
			logger.error("Application exception overridden by rollback exception",
					ex);
			// Records the command's exception inside the rollback failure, so both can be seen
			// from the exception that is thrown.
			ex2.initApplicationException(ex);
			throw ex2;
		} catch (RuntimeException ex2) {
			logger.error("Application exception overridden by rollback exception",
					ex);
			// Any other runtime failure from rollback replaces the command's exception, which is
			// kept only in the log above.
			throw ex2;
		} catch (Error err) {
			logger.error("Application exception overridden by rollback error", ex);
			throw err;
		}
	}

	public void afterPropertiesSet() throws Exception {
		// A missing manager does not stop startup; it only produces this warning.
		if (transactionManager == null && logger.isWarnEnabled()) {
			logger.warn("no transactionManager specified!!");
		}
	}

	public void setTransactionManager(
			PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
}
