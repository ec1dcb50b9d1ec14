/*
 * Keeps one step counter per page in the user's session Parameters, keyed by this class name, a
 * colon and the page name. get stores a new step-0 object on first use and returns that same
 * object afterwards, so update changes the step without storing it again.
 */
package com.dalralin.util.web.util;

import com.dalralin.backup.server.web.WebRequest;

/**
 * A request sequence of several steps on one page: the step reached is kept in the user's
 * session, so that each request of the sequence goes on from there.
 */
public class Transaction {
	private int step;

	/** The page's transaction in the user's session; a new one starts at step 0. */
	public static Transaction get(WebRequest request, String pageName) {
		Parameters session = request.getUser().getSessionParams();
		String key = Transaction.class.getName() + ":" + pageName;
		Transaction transaction = (Transaction) session.getObject(key);
		if (transaction == null) {
			transaction = new Transaction();
			session.setObject(key, transaction);
		}
		return transaction;
	}

	public int getStep() {
		return step;
	}

	public void update(WebRequest request, int step) {
		this.step = step;
	}
}
