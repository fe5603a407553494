/*
 * Small helpers for writing a download to storage. Every method takes a complete path, and the
 * external storage root in SDPATH is only reported, never prefixed. writeToSDFromInput uses
 * createSDDir and createSDFile, then copies a stream into the new file.
 */
package com.torrorel.service;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {  
	/**
	 * Resolved once per instance, with a trailing slash so that callers can append a name.
	 */
	private  String SDPATH = Environment.getExternalStorageDirectory()+"/";  
	private  int BUFFER_SIZE = 1024;
	public String getSDPATH(){  
		return SDPATH;  
	}  
	/** 
	 * 在SD卡上创建文件 
	 *  
	 */  
	public File createSDFile(String fileName) throws IOException {
		File file = new File(fileName);    
		// The boolean result is ignored, so an existing file is returned as it is; a failure
		// throws IOException.
		file.createNewFile();			
		return file;  
	}  

	/** 
	 * 删除SD卡上的文件 
	 *  
	 */  
	public boolean deleteSDFile(String szFileName) throws IOException {
		File file = new File(szFileName);    
		return file.delete();  
	}  


	/** 
	 * 在SD卡上创建目录 
	 *  
	 */  
	public File createSDDir(String dirName)   
	{
		File dir = new File(dirName);      
		// Missing parents are created too. The result is not checked, so the returned File may not
		// exist.
		dir.mkdirs();
		return dir;  
	}  

	/** 
	 * 判断SD卡上的文件是否存在 
	 */   
	public boolean isFileExist(String fileName) {
		File file = new File(fileName);    
		return file.exists();
	}   

	/** 
	 * 将一个InputStream里面的数据写入到SD卡中 
	 *  @param path 存放文件的路径, fileName 文件名称, 
	 *  @param input 文件输入流        
	 */  
	public File writeToSDFromInput(String path,String fileName,InputStream input){
		File file = null;
		OutputStream output = null;    
		try{
			createSDDir(path);    
			file = createSDFile(path + "/" + fileName);
			output = new FileOutputStream(file); 
			byte buffer[] = new byte[BUFFER_SIZE]; 
			int nNumread = 0;   
			int nDownLoadFilePosition = 0;  
			// Copies in 1024-byte chunks until read returns -1.
			while((nNumread = input.read(buffer))!=-1){
				output.write(buffer,0,nNumread);    
				nDownLoadFilePosition += nNumread;
			}   
		}catch(Exception e){
			e.printStackTrace();    
			// a failed copy returns no file
			file = null;
		} finally {
			try {
				// The input is closed whether the copy succeeded or not, so the caller hands over
				// its stream.
				input.close();
				if (output != null)
					output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}   



}
