package oracle.goldengate.util;

/**
 * Stand-in for the replication host's API: creates the classes that a configuration names.
 */
public class Util {

	/**
	 * Creates an instance of the class through its constructor without arguments.
	 */
	public static Object newInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new GGException("Unable to create an instance of the class [" + className + "].", e);
		}
	}
}
