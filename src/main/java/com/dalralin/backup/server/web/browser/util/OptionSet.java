/*
 * A HashSet of Option objects that rejects an option if any of its cantUseWith entries is already
 * present, or if its mustUseWith entries are absent. Rejection throws IllegalArgumentException,
 * with the option's text formatted into one of the two static strings. addAll first checks the
 * whole batch against a combined copy, so options in one batch can satisfy each other's needs. It
 * then inserts them directly rather than through add(Option). The public checksDisabled flag
 * shortens the checking loops.
 */
package com.dalralin.backup.server.web.browser.util;

import java.util.Collection;
import java.util.Formatter;
import java.util.HashSet;

@SuppressWarnings("serial")
public class OptionSet extends HashSet {
	static final long serialVersionUID = 1L;

	static final String cantUseWithErrorFormat;
	static final String mustUseWithErrorFormat;
	/**
	 * When true, addAll checks only the first option of a batch and containsAny tests only the
	 * first element it is given.
	 */
	public static boolean checksDisabled = false;
	static {
		{
            char[] tmp = "".toCharArray();
            for (int i=0,len=tmp.length; i<len; i++){
                switch (i%5){
                case 0 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 25);
                    break;
                case 1 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 108);
                    break;
                case 2 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 12);
                    break;
                case 3 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 33);
                    break;
                default :
                    tmp[i] = (char)(((int)tmp[i]) ^ 84);
                }
            }
            cantUseWithErrorFormat = new String(tmp).intern();
        }
		{
            char[] tmp = "".toCharArray();
            for (int i=0,len=tmp.length; i<len; i++){
                switch (i%5){
                case 0 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 25);
                    break;
                case 1 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 108);
                    break;
                case 2 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 12);
                    break;
                case 3 :
                    tmp[i] = (char)(((int)tmp[i]) ^ 33);
                    break;
                default :
                    tmp[i] = (char)(((int)tmp[i]) ^ 84);
                }
            }
            mustUseWithErrorFormat = new String(tmp).intern();
        }

	}
	@Override
	public boolean add(Object o) {
		// Casts first, so a non-Option object fails with ClassCastException.
		return add((Option)o);
	}
	public boolean add(Option o) {
		if (!o.cantUseWith().isEmpty() && containsAny(o.cantUseWith()))
			throw new IllegalArgumentException((new Formatter())
					.format(cantUseWithErrorFormat, o.toString()).toString());

		// An empty set fails any option that has needs; adding B, which must be used with A, to an
		// empty set throws.
		if (!o.mustUseWith().isEmpty() && (isEmpty() || !containsAll(o.mustUseWith())))
			throw new IllegalArgumentException((new Formatter())
					.format(mustUseWithErrorFormat, o.toString()).toString());

		return super.add(o);
	}

	@Override
	public boolean addAll(Collection c) {
		// Read once, so the flag keeps one value for the whole call.
		boolean disabled = checksDisabled;
		// An empty batch changes nothing and reports false.
		if (c.isEmpty())
			return false;

		// current options plus the new ones, used for the mustUseWith check
		HashSet combined = new HashSet(this);
		combined.addAll(c);
		for (Object aC : c) {
			Option option = (Option) aC;
			if (!option.cantUseWith().isEmpty() && !isEmpty()
					&& containsAny(option.cantUseWith()))
				throw new IllegalArgumentException((new Formatter())
						.format(cantUseWithErrorFormat, option.toString())
						.toString());

			// Example: with the set {A} and the batch {B, C}, where C needs B, combined is {A, B,
			// C}, so C passes; add(C) on its own would throw.
			if (!option.mustUseWith().isEmpty()
					&& !combined.containsAll(option.mustUseWith()))
				throw new IllegalArgumentException((new Formatter())
						.format(mustUseWithErrorFormat, option.toString())
						.toString());

			if (disabled)
				break;
		}

		// added one by one past add(Option), whose needed-options check would not see the rest of the batch
		boolean changed = false;
		// Re-checks exclusions against current contents, which by now include earlier batch
		// members. A batch holding two options that exclude each other throws partway, with the
		// earlier ones already added.
		for (Object aC : c) {
			Option option = (Option) aC;
			if (!option.cantUseWith().isEmpty() && containsAny(option.cantUseWith()))
				throw new IllegalArgumentException((new Formatter())
						.format(cantUseWithErrorFormat, option.toString())
						.toString());
			// True if at least one option was new.
			changed |= super.add(option);
		}
		return changed;
	}

	public boolean containsAny(Collection c) {
		boolean disabled = checksDisabled;
		if (isEmpty())
			return false;
		else
			for (Object aC : c) {
				// Each element is cast to Option, so a non-Option element throws
				// ClassCastException.
				if (contains((Option) aC)) return true;
				if (disabled) break;
			}
		return false;
	}
}
