package ixvilor.movil.simrocatrol;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Static helpers for small text files, kept in the public Downloads directory on external
 * storage.
 */
public class AndroidFileFunctions {
/**
 * Read a file on the device and return the value contained in it as a string
 * @param fileName
 * @param context
 * @return
 */


public static String getFileValue(String fileName, Context context) {

        try {

            // Each line is re-terminated with "\n", including the last. A file holding "a\nb"
            // comes back as "a\nb\n".
            StringBuffer outStringBuf = new StringBuffer();
            String inputLine = "";

            FileInputStream fIn = new FileInputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName));
            InputStreamReader isr = new InputStreamReader(fIn);
            BufferedReader inBuff = new BufferedReader(isr);

            while( (inputLine = inBuff.readLine()) != null )
                outStringBuf.append(inputLine + "\n");

            inBuff.close();

            return outStringBuf.toString();

        } catch (IOException e) {  }

        // Reached only when opening or reading throws, so null means the value could not be read.
        // It does not mean the file was empty, since an empty file returns "".
        return null;
    }

/**
 *	Append a string value into a file on the device
 * @param fileName
 * @param fileValue
 * @param context
 * @return
 */
public static boolean appendFileValue(String fileName, String fileValue, Context context){
	return writeToFile(fileName, fileValue, context, Context.MODE_APPEND);
}
	
/**
 * Creates a new file with a name and a value and stores it on the device.
 * @param fileName
 * @param value
 * @param context
 * @return
 */
public static boolean setFileValue(String fileName, String value, Context context) {
	// MODE_WORLD_READABLE only selects the overwrite branch in writeToFile. It is not applied as a
	// file permission.
	return writeToFile(fileName, value, context, Context.MODE_WORLD_READABLE);
    }

	
	public static boolean writeToFile(String fileName, String fileValue, Context context, int mode){
		   
		   String sdState = Environment.getExternalStorageState();
		   boolean mExternalStorageAvailable = false;
		    boolean mExternalStorageWriteable = false;
		    if (Environment.MEDIA_MOUNTED.equals(sdState)) {
		        // We can read and write the media
		        mExternalStorageAvailable = mExternalStorageWriteable = true;
		    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdState)) {
		        // We can only read the media
		        mExternalStorageAvailable = true;
		        mExternalStorageWriteable = false;
		    } else {
		        // Something else is wrong. It may be one of many other states, but all we need
		        //  to know is we can neither read nor write
		        mExternalStorageAvailable = mExternalStorageWriteable = false;
		    }
		    
		    if(!mExternalStorageAvailable || !mExternalStorageWriteable)
		    	return false;
		
		    File path = Environment.getExternalStoragePublicDirectory(
		            Environment.DIRECTORY_DOWNLOADS);
		    // fileName is resolved inside the public Downloads directory, not the app's private
		    // files directory.
		    File file = new File(path, fileName);
		    
		        FileOutputStream fos;
		        // MODE_APPEND adds to the end of the file. Both world modes truncate and rewrite
		        // it. Any other mode returns false and writes nothing.
		        switch(mode){
		        	case Context.MODE_APPEND:{
		        		try {
							fos = new FileOutputStream(file, true);
							// getBytes() uses the platform default charset, which is UTF-8 on
							// Android.
							fos.write(fileValue.getBytes());				
							fos.close();
		        		} catch (IOException e) {
						return false;
		        		}	
		        		break;
		        	}
		        	case Context.MODE_WORLD_READABLE:
		        	case Context.MODE_WORLD_WRITEABLE:{
		        		try {
							fos = new FileOutputStream(file);
							fos.write(fileValue.getBytes());
		                    fos.close();
		        		} catch (IOException e) {
						return false;
		        	}	
		        		break;
		        	}
		        	default:
		        		return false;
		        }
		        return true;    
	}
	
    public static void deleteFile(String fileName, Context context) {
		// Removes the file from the public Downloads directory, where writeToFile puts it.
		new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName).delete();		
	}
}
