package SolleNix.Custom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SolleNixUtils {

	private SolleNixUtils(){}

	/**
	 * Reads the process's standard output, then its standard error, to their end so that the
	 * process can finish. What is read is copied to out when out is not null.
	 */
	public static void readOutput(Process p, OutputStream out) throws IOException{
		InputStream[] streams = new InputStream[]{p.getInputStream(), p.getErrorStream()};
		for(int i = 0; i < streams.length; i++){
			try{
				// Each stream is read to its end before the next one, and is closed even when
				// reading or writing fails.
				for(int ic = streams[i].read(); ic > -1; ic = streams[i].read()){
					if (out != null) out.write(ic);
				}
			}finally{
				streams[i].close();
			}
		}
		if (out != null) out.flush();
	}

	/**
	 * Returns the indices of the spaces that separate the arguments of a command line. A space
	 * inside double quotes does not count.
	 */
	public static int[] getArgBreaks(String commandline){
		ArrayList<Integer> breaks = new ArrayList<Integer>();
		boolean quoted = false;
		for(int i = 0; i < commandline.length(); i++){
			char c = commandline.charAt(i);
			// A quote flips the state and is never a break itself. For a "b c" d the breaks are 1
			// and 7.
			if (c == '"') quoted = !quoted;
			else if (c == ' ' && !quoted) breaks.add(i);
		}
		int[] arr = new int[breaks.size()];
		for(int i = 0; i < arr.length; i++){
			arr[i] = breaks.get(i);
		}
		return arr;
	}

	/**
	 * Replaces every occurrence of find in sb with with, and returns sb.
	 */
	public static StringBuilder replaceInString(StringBuilder sb, String find, String with){
		// The search resumes after the inserted text, so a with that contains find is not replaced
		// again.
		for(int i = sb.indexOf(find); i != -1; i = sb.indexOf(find, i + with.length())){
			sb.replace(i, i + find.length(), with);
		}
		return sb;
	}
}
