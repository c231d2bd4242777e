/*
 * Checks a zip archive by extracting each file entry into destDir under a random name, then
 * comparing a CRC-32 computed over the entry's bytes with the CRC recorded in the archive.
 * FileUtil.delAllFile(destDir, false) is called both before extraction and in the finally block.
 * Any failure, including a CRC mismatch, reaches the caller as ClientException.
 */
package cn.com.garsator.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class FileCheckCRC32 {
	private static long doChecksum(InputStream inputStream) throws ClientException {  
	    CheckedInputStream cis = null; 
	    try {  
	      // The stream is read to the end only to feed the CRC32; read returns -1 at the end of
	      // the stream, which stops the loop, and closing cis also closes the given stream.
	      cis = new CheckedInputStream(inputStream, new CRC32());  
	      byte[] buf = new byte[1024];  
	      while (cis.read(buf) >= 0); // read all
	      return cis.getChecksum().getValue();  
	    } catch (IOException e) {
	    	e.printStackTrace();
	    	LogUtil.error("验证CRC32失败,"+e.getMessage());
			throw new ClientException("验证CRC32失败");
	    } finally {
	    	IOUtils.closeQuietly(cis);
	    }
	}  
	
	public static void unZipCurrent(String inFilePath,String destDir) throws ClientException {
		
		FileUtil.delAllFile(destDir, false);
		
		File zipfile = new File(inFilePath);
		if(!zipfile.exists()) {
			LogUtil.error("验证CRC32失败,"+inFilePath+"不存在");
			throw new ClientException("验证CRC32失败");
		}
			
		
		ZipFile zipFile = null;
		try {
			// Entry names in the archive are decoded as GB18030.
			zipFile = new ZipFile(zipfile,"GB18030"); 
			@SuppressWarnings("rawtypes")
			Enumeration e = zipFile.getEntries();  
		    ZipEntry zipEntry = null;  
		    while (e.hasMoreElements()) {  
		        zipEntry = (ZipEntry) e.nextElement();
		        // destDir is joined by plain concatenation, so it must end with a separator for
		        // files to land inside it; only the entry's extension is kept.
		        File loadFile = new File(destDir+UUID.randomUUID()+"."+FilenameUtils.getExtension(zipEntry.getName()));
		        if (zipEntry.isDirectory()) {
		        } else {
		            if (!loadFile.getParentFile().exists())  
		            	loadFile.getParentFile().mkdirs();  
		            OutputStream outputStream = new FileOutputStream(loadFile);
		            InputStream inputStream = zipFile.getInputStream(zipEntry);
		            long res;
		            try {
		            	// The checksum reads a second stream of the same entry, separate from the
		            	// one copied to disk.
		            	res = doChecksum(zipFile.getInputStream(zipEntry));
		            	IOUtils.copy(inputStream, outputStream);
		            } finally {
		            	IOUtils.closeQuietly(inputStream);
		            	IOUtils.closeQuietly(outputStream);
		            }
		            // getCrc is the CRC the archive records for this entry.
		            if(zipEntry.getCrc()!=res) {
		            	LogUtil.error("验证CRC32失败;zip:"+zipEntry.getCrc()+";解压后:"+res+","+zipEntry.getName());
		            	throw new ClientException("验证CRC32失败");
		            }
		        }  
		    } 
		    LogUtil.info("验证CRC32成功,"+inFilePath);
	    }catch(Exception e) {
	    	// Every exception, including the mismatch thrown above, is rewrapped as
	    	// ClientException carrying its message.
	    	e.printStackTrace();
	        throw new ClientException(e.getMessage());
	    }finally {  
	        ZipFile.closeQuietly(zipFile);
	        FileUtil.delAllFile(destDir, false);
	    }  
	}
	
	/**
	 * Runs the check and then ZipFileUtil.unZipFile on the same pair of fixed local paths.
	 */
	public static void main(String[] args)  {

		String zip = "D:\\download\\SDGS-2021-0074(2)_20210401184016_第一信封.zip";
		String save = "D:\\java\\uploadDir\\opening\\2021_04_02\\SDGS-2021-0074(2)_20210401184016_第一信封_zip_B3YDLG";
		try {
			unZipCurrent(zip,save);
			ZipFileUtil.unZipFile(zip, save);
		} catch (ClientException e) {
			e.printStackTrace();
		}
	  
	}
}
