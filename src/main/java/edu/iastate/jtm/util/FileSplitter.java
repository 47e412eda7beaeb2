/*
 * Copies a text file line by line into numbered sibling files of at most maxLine lines each. Each
 * output name is the text before the first dot, then a counter, then the second dot-separated part
 * as the extension. main takes the file and line limit from the arguments, uses 10000 when the
 * limit is not positive, then calls split.
 */
package edu.iastate.jtm.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * A utility class that splits a file into multiple ones.
 */
public class FileSplitter {

	public static void split (File inf, int maxLine) {
		try {
			String path = inf.getParent();
			if (path == null) {
				path = "";
			} else {
				path += System.getProperty("file.separator");
			}
			String[] name = inf.getName().split("\\.");
			String ext = "";
			if (name.length > 1) ext = "." + name[1];			
			BufferedReader fin = new BufferedReader(new FileReader(inf));
			PrintWriter fout = null;
			int fileCount = 0;
			int lineCount = 0;
			String buf = fin.readLine();
			while (buf != null) {
				// When lineCount reaches maxLine it wraps to 0, which closes the current part and
				// opens the next. For example, maxLine 2 with 5 input lines gives parts 1, 2 and 3
				// holding 2, 2 and 1 lines.
				if (lineCount >= maxLine) lineCount = 0;
				if (lineCount == 0) {
					if (fout != null) fout.close();
					// The counter is pre-incremented, so "data.txt" yields data1.txt first.
					File outf = new File(path + name[0] + (++fileCount) + ext);
					fout = new PrintWriter(new FileWriter(outf));
				}
				fout.println(buf);
				lineCount ++;
				buf = fin.readLine();
			}
			System.out.println("Split " + inf + " into " + fileCount + " files.");
			fin.close();
			if (fout != null) fout.close();
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}
	
	public static void main (String args[]) {
		if (args.length < 2) { // No files are specified, print instructions
			System.out.println("Syntax: FileSplitter < file> <# of lines>");
			return;
		}
		File inf = new File(args[0]);
		if (!inf.exists()) return;
		int maxLine = Integer.parseInt(args[1]);
		if (maxLine <= 0) maxLine = 10000; // 10K lines limit
		split(inf, maxLine);
	}
}
