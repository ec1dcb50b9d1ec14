package Ra.Ra.Ra.Ra.Ra.Ra;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a renamed library class: a concurrent hash map. Hands on to
 * java.util.concurrent.ConcurrentHashMap.
 */
public class Rgd extends ConcurrentHashMap<Object, Object> {
	private static final long serialVersionUID = 1L;
}
