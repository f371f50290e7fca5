/**
 * Resource names: dataPaths[0] is the string table read by SaveManager.readStringTable.
 */
public final class Resources {

	public static final String[] dataPaths = { "/str.bin" };
}
