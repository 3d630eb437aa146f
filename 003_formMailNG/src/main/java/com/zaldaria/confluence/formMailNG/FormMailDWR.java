/*
 * Exposes form-mail operations that delegate to FormMailManager, each running inside a Spring
 * transaction built per call from the container's "transactionManager" component. The manager and
 * PermissionManager are injected through setters or, failing that, resolved lazily on first use.
 * Submitting a form is open to any caller. Saving and removing a form definition first require the
 * current thread's user to be a global administrator or super user.
 */
package com.zaldaria.confluence.formMailNG;

import com.zaldaria.confluence.formMailNG.model.FormMail;
import com.zaldaria.confluence.formMailNG.model.FormShuttle;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class FormMailDWR {
	private FormMailManager formMailManager;
	private PermissionManager permissionManager;

	public FormMailManager getFormMailManager() {
		// Falls back to the shared singleton only while nothing has been injected, so a setter
		// call made earlier takes precedence.
		if (formMailManager == null)
			formMailManager = FormMailManager.getInstance();
		return formMailManager;
	}

	public void setFormMailManager(FormMailManager formMailManager) {
		this.formMailManager = formMailManager;
	}

	public PermissionManager getPermissionManager() {
		// Resolved from the container on first use and cached in the field afterwards.
		if (permissionManager == null)
			permissionManager = (PermissionManager) ContainerManager
					.getComponent("permissionManager");
		return permissionManager;
	}

	public void setPermissionManager(PermissionManager permissionManager) {
		this.permissionManager = permissionManager;
	}

	/**
	 * An anonymous request has no user, so this yields false; the null check short-circuits before
	 * the permission manager is ever asked.
	 */
	public boolean isGlobalAminOrSuperUser() {
		User user = AuthenticatedUserThreadLocal.getUser();
		return user != null
				&& (getPermissionManager().isGlobalAdministrator(user) || GeneralUtil
						.isSuperUser(user));
	}

	/**
	 * Holds the result produced inside the transaction callback. The anonymous
	 * callback can only reference final variables of the enclosing method, so a
	 * plain String local could not be assigned from it.
	 */
	private class ResultProxy {
		String result;
	};

	/**
	 * If the manager throws a runtime exception, execute rolls the transaction back and rethrows
	 * it, so no result is returned.
	 */
	public String submit(final FormShuttle shuttle) {
		TransactionTemplate tt = new TransactionTemplate();
		tt.setTransactionManager((PlatformTransactionManager) ContainerManager
				.getInstance().getContainerContext()
				.getComponent("transactionManager"));
		final ResultProxy resultProxy = new ResultProxy();
		tt.execute(new TransactionCallbackWithoutResult() {
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				resultProxy.result = getFormMailManager().submit(shuttle);
			}
		});
		return resultProxy.result;
	}

	public void saveFormMail(final FormMail formMail) {
		// The check runs before the transaction is created, so refused callers never open one and
		// get a SecurityException.
		if (!isGlobalAminOrSuperUser())
			throw new SecurityException("You must be a Global Admin or Super User.");
		TransactionTemplate tt = new TransactionTemplate();
		tt.setTransactionManager((PlatformTransactionManager) ContainerManager
				.getInstance().getContainerContext()
				.getComponent("transactionManager"));
		tt.execute(new TransactionCallbackWithoutResult() {
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				getFormMailManager().saveFormMail(formMail);
			}
		});
	}

	public void removeFormMail(final FormMail formMail) {
		// Same guard as saveFormMail, applied before any transaction work.
		if (!isGlobalAminOrSuperUser())
			throw new SecurityException("You must be a Global Admin or Super User.");
		TransactionTemplate tt = new TransactionTemplate();
		tt.setTransactionManager((PlatformTransactionManager) ContainerManager
				.getInstance().getContainerContext()
				.getComponent("transactionManager"));
		tt.execute(new TransactionCallbackWithoutResult() {
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				getFormMailManager().removeFormMail(formMail);
			}
		});
	}
}
