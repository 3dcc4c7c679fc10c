/*
 * Collects statistics log lines and either uploads one at once or caches it in memory, from where
 * an IO thread appends it to a "playLog" file under the storage path. A main-looper timer asks
 * that IO thread every sendFrequency ms to read up to about 1 MB of the file, group the lines by
 * the integer before their first "<", and upload one gzipped, hex-encoded XML pack per group. When
 * every callback of that round has arrived, a full success cuts the sent bytes off the file; any
 * failure only closes the reader and writer, so the same lines are read again next round. logPos
 * and sendTime are kept in the "staticsPreference" SharedPreferences, and setContext shuts the
 * current instance down so the next getInstance builds a new one.
 */
package com.ixderex.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.manager.Job;
import com.ixderex.music.manager.MinPriorityThreadPool;
import com.ixderex.music.onlinedata.ApiUrls;
import com.ixderex.statistics.storage.SafeFile;
import com.ixderex.statistics.storage.StorageHelper;
import com.ixderex.utils.NetworkUtil;
import com.ixderex.utils.TextUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * 播放日志管理类<br/>
 * 
 */
public class StatisticsManager {

	/**
	 * It is -1 after every reset, and readPlayLogs restarts it at 0 and counts the bytes read in
	 * the current round; trimSentLogs skips exactly that many bytes when it keeps the unsent tail.
	 */
	private long logPos = -1; // 表示播放日志文件的读取位置，注意: 只有确定发送成功或不需要再发送的信息后再更新
	private SharedPreferences prefs;

	/**
	 * trimSentLogs copies the unsent tail into this file, deletes playLog and moves this file into
	 * its place.
	 */
	private final String tmpLogName = "playLogTmp"; // 日志文件名称 ： 用于从原日志文件中读取没有发送部分的内容
	
	/**
	 * Set to the current time and saved each time resetLogFile runs.
	 */
	private long sendTime ; // 语音播放的发送时间，避免频繁发送
	/**
	 * 10 * 60000 = 600,000 ms, which is 10 minutes; a value of 0 or less stops the timer from
	 * re-arming itself.
	 */
	private long sendFrequency = 10 * 60000 ; // 语音播放统计的发送时间，避免频繁发送
	/**
	 * Counts failed uploads in the current round; it is reset when a round starts and in
	 * onSendFinished.
	 */
	private int failCount = 0; // 发送失败的个数
	/**
	 * Static, so it outlives the instance that setContext drops.
	 */
	private static Context context ; // SDK的上下文

	// IO线程中的数据缓冲区
	private StringBuffer logBuffer = new StringBuffer();
	// IO线程
	private Handler ioHandler = null;
	// 文件操作对象
	private BufferedWriter logWriter = null;
	private BufferedReader logReader = null;

	private HandlerThread ioThread = null;

	/** 发送队列的控制 */
	private Handler timerHandler = new Handler(Looper.getMainLooper()) {
		// Message 1 re-sends itself after sendFrequency, so one message posted by the constructor
		// keeps a flush request going every 10 minutes until shutdown removes it.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/** 定时通知IO线程发送日志 */
			case 1:
				try {
					sendFlushMessage(false);
					StatLog.logDebug("StatisticsManager", "send other info sendFrequence=" + sendFrequency);
					if (sendFrequency > 0){
						timerHandler.sendEmptyMessageDelayed(1, sendFrequency);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	};

	/** 单例对象 */
	private static StatisticsManager instance;

	/**
	 * setContext here finds instance still null while getInstance is running, so it stores the
	 * context without shutting anything down; prefs supply the logPos and sendTime saved before.
	 */
	private StatisticsManager() {
		setContext(SDKEngine.getInstance().getContext());
		sending = false ;
		if (prefs == null && context != null) {
			prefs = context.getSharedPreferences("staticsPreference",
					Context.MODE_PRIVATE);
			logPos = prefs.getLong("logPos", -1);
			sendTime = prefs.getLong("sendTime", System.currentTimeMillis());
		}
		initIoThread();
		timerHandler.sendEmptyMessageDelayed(1, sendFrequency);
	}

	public static synchronized StatisticsManager getInstance() {
		if (instance == null) {
			instance = new StatisticsManager();
		}
		return instance;
	}
	
	/** 设置上下文，并重置单例对象 */
	public static synchronized void setContext(Context context) {
		if (instance != null) {
			instance.shutdown();
		}
		instance = null ; 
		StatisticsManager.context = context ;
	}

	/** 停止定时器，写出缓存并关闭文件读写器，然后结束IO线程 */
	private void shutdown() {
		// The runnable runs after the messages already queued, drops the delayed flush and runs it
		// at once so the buffer reaches the file, then closes the files and quits the looper;
		// messages sent to the thread after that are not handled.
		timerHandler.removeMessages(1);
		ioHandler.post(new Runnable() {
			@Override
			public void run() {
				ioHandler.removeMessages(1);
				ioHandler.handleMessage(ioHandler.obtainMessage(1));
				resetLogFile();
				ioThread.quit();
			}
		});
	}

	/**
	 * 写日志
	 * 
	 * @param log
	 */
	public void pushLog(StringBuffer log , boolean isImmediate) {
		// Only an immediate log with a connected network is sent now; every other case, including
		// missing external storage, goes to the same memory cache.
		if (StorageHelper.isExternalStorageMounted()) { // 判断SD卡状态
			if (!isImmediate || !NetworkUtil.isNetworkConnected(context)) {
				// 加入到磁盘的缓存中
				cacheLog(log);
			} else {
				// 立即发送
				StatLog.logDebug("StatisticsManager", "push log NoW: is null? = " + (log == null));
				if (log != null) {
					sendLog(log.toString());
				}
			}
		} else {
			StatLog.logError("StatisticsManager", "[pushLog][sdcardState: false]");
			// sdcard未插入则直接将日志记录放在内存中
			cacheLog(log);
		}
	}
	
	/**
	 * Returns false for null or empty input, or when appending runs out of memory.
	 */
	public boolean cacheLog(StringBuffer log){
		boolean bRet = false ;
		if (log != null && log.length() > 0) {
			bRet = appendToBuffer(log.toString());
		}
		return bRet ;
	}

	/**
	 * 初始化IO线程<br/>
	 * 该线程负责日志的写入、读取等<br/>
	 */
	private void initIoThread() {
		// The guard keeps a second call from starting a second thread on the same instance.
		if (ioThread != null) {
			return;
		}
		ioThread = new HandlerThread("StatIo");
		ioThread.start();
		ioHandler = new Handler(ioThread.getLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				/** 缓存日志到文件 */
				case 1:
					// The writer is opened lazily; the buffer is cleared only after write and
					// flush both succeed, so on failure the text stays for the next flush.
					// Example: 150 buffered chars written → delete(0, 150).
					try {
						Writer writer = openWriter();
						if (writer != null) {
							String data = logBuffer.toString();
							try {
								writer.write(data);
								writer.flush();
								logBuffer.delete(0, data.length());
								logBuffer.trimToSize();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (OutOfMemoryError error) {
						StatLog.logError("StatisticsManager", error.toString());
					}

					break;
				/** 发送日志文件 */
				case 2:
					// arg1 is 1 only for a forced send from sendFlushMessage(true); the timer
					// sends 0.
					sendStoredLogs(msg.arg1 == 1);
					break;
				}

			}
		};

	}
	
	/**
	 * 加入缓存
	 * @param value
	 * @return
	 */
	private boolean appendToBuffer(String value) {
		if ((value == null) || (value.length() <= 0)) {
			return false;
		}
		try{
			logBuffer.append(value);
			// Once the buffer holds 100 chars or more, each append pushes the write back, so a
			// burst of appends gives one file write 300 ms after the last one. Text below 100
			// chars waits in memory for a later append or for shutdown.
			if (logBuffer.length() >= 100) {
				ioHandler.removeMessages(1);
				ioHandler.sendEmptyMessageDelayed(1, 300 );
			}
			return true ;
		}catch(OutOfMemoryError error){
			StatLog.logError("StatisticsManager", error.toString());
			return false ;
		}
	}

	/**
	 * 打开数据写入器
	 * 
	 * @return
	 */
	private Writer openWriter() {
		// Opened in append mode, so existing lines are kept; the writer stays cached until
		// resetLogFile. The path is cut after its last '/' to create the parent directory. Returns
		// null if the file cannot be created or opened.
		if (logWriter == null) { // 文件写入器
			String filePath = StorageHelper.getStoragePath() + "playLog";
			try {
				int lastIndex = filePath.lastIndexOf('/');
				String path = filePath.substring(0, lastIndex + 1);
				SafeFile sfPath = new SafeFile(path);
				if(!sfPath.exists()){
					sfPath.ensureDirectory();
				}
				boolean canWrite = true;
				SafeFile sfFile = new SafeFile(filePath);
				if (!sfFile.exists()) {
					canWrite = sfFile.createFile();
				}
				if(canWrite){
					logWriter = new BufferedWriter(new FileWriter(sfFile.getFile(), true)) ;
				}
			} catch (FileNotFoundException e) {
				StatLog.logException("StatisticsManager", e);
			} catch (Exception e) {
				StatLog.logException("StatisticsManager", e);
			}
		}
		return logWriter;
	}
	
	/**
	 * 打开数据读取器
	 * 
	 * @return
	 */
	private Reader openReader() {
		// The reader stays open between calls until resetLogFile, so a read that follows without a
		// reset goes on from where the last one stopped, not from the file start.
		if (logReader == null) { // 文件读取器
			String filePath = StorageHelper.getStoragePath() + "playLog";
			try {
				int lastIndex = filePath.lastIndexOf('/');
				String path = filePath.substring(0, lastIndex + 1);
				SafeFile sfPath = new SafeFile(path);
				if(!sfPath.exists()){
					sfPath.ensureDirectory();
				}
				boolean canRead = true;
				SafeFile sfFile = new SafeFile(filePath);
				if (!sfFile.exists()) {
					canRead = sfFile.createFile();
				}
				if(canRead){
					logReader = new BufferedReader(new FileReader(sfFile.getFile())) ;
				}
			} catch (FileNotFoundException e) {
				StatLog.logException("StatisticsManager", e);
			} catch (Exception e) {
				StatLog.logException("StatisticsManager", e);
			}
		}
		return logReader;
	}
	
	/**
	 * 通知IO线程发送日志内容
	 * @param forceSend
	 */
	private void sendFlushMessage(boolean forceSend) {
		Message msg = ioHandler.obtainMessage();
		msg.what = 2;
		msg.arg1 = forceSend ? 1 : 0;
		ioHandler.sendMessage(msg);
	}
	
	/**
	 * 是否是发送状态
	 */
	private boolean sending = false;

	/** 本轮尚未回调的上传个数 */
	private int pendingCount = 0;
	
	/** 语音播放上报结果回调函数 */
	private ResultListener otherInfoCallback = new ResultListener() {
		@Override
		public void onResult(final int err, String hint) {
			// Posting to the IO thread keeps failCount, pendingCount and sending on one thread.
			// Example: three groups sent and one fails → failCount 1; the third callback brings
			// pendingCount to 0 → onSendFinished(false).
			ioHandler.post(new Runnable() {
				@Override
				public void run() {
					if (sending) {
						boolean succ = err == 0;
						failCount += succ ? 0 : 1;
						pendingCount--;
						if (pendingCount <= 0) {
							onSendFinished(failCount == 0);
						}
					}
				}
			});
		}
	};

	/**
	 * 发送文件中缓存的日志，每次最多读取1M<br/>
	 */
	private void sendStoredLogs(boolean forceSend) {
		// Order: skip if a round is running or there is no network, reset the counters, read and
		// group, upload each non-empty group, then persist logPos.
		if (sending) {
			return;
		}

		/** 没有链接网络 , 不发送 */
		if (!NetworkUtil.isNetworkConnected(context)) {
			return ;
		}

		failCount = 0;
		pendingCount = 0;
		// Null means the read threw; logPos was then set to 0 and nothing is uploaded.
		Map<Integer, StringBuffer> logMap = readPlayLogs();
		if (logMap == null)
			return;
		// On the timer path (forceSend false) nothing is uploaded unless this read consumed at
		// least one byte.
		boolean needSend = logPos > 0 || forceSend;
		StatLog.logDebug("StatisticsManager", "send other info needSend=" + needSend) ;
		// One upload per log type. The round ends when the callbacks of all uploads have arrived.
		for (int itemKey : logMap.keySet()) { // 发送包体
			StringBuffer item = logMap.get(itemKey);
			String send_info = item.toString();
			if (!TextUtil.isEmpty(send_info) && needSend) {
				StatLog.logDebug("StatisticsManager", "sendStaticsPlayLogInfoInIoThread send_info: \r\n" + send_info);
				sending = true;
				pendingCount++;
				uploadPack(send_info, itemKey, otherInfoCallback);
			}
		}
		// While uploads are pending, the bytes consumed are saved so the value is in prefs as well
		// as in the field.
		if (sending) { 
			saveLogPos(); // 更新日志文件位置
		}
	}

	/**
	 * 解析日志类型
	 * @param log
	 * @return
	 */
	private int parseLogType(String log){
		// Parses the text before the first "<" as the type; "3<a/>" gives 3, while "<a/>", "x<a/>"
		// and " 3<a/>" give 0, because Integer.parseInt does not trim spaces.
		if(log != null){
			if(log.indexOf("<") != -1){
				String ct = log.substring(0 , log.indexOf("<"));
				if(!ct.trim().equals("")){
					try{
						return Integer.parseInt(ct);
					}catch(NumberFormatException e){
						StatLog.logError("StatisticsManager", e.toString());
						return 0 ;
					}
				}else{
					return 0 ;
				}
			}else{
				return 0 ;
			}
		}else{
			return 0 ;
		}
	}
	
	/**
	 * 读取缓存在文件中下次一次要发送的日志<br/>
	 * @return
	 */
	private Map<Integer, StringBuffer> readPlayLogs() {
		Map<Integer, StringBuffer> content = new HashMap<Integer, StringBuffer>();
		
		BufferedReader reader = (BufferedReader) openReader();
		try {
			// Counting restarts at 0 on each call, even when the reader goes on from an earlier
			// position.
			logPos = 0;
			String line = null;
			// The limit is checked before each line, so a long last line can push logPos past
			// 1,048,576. logPos counts bytes in the default charset, as the file holds them,
			// including the re-added "\r\n".
			while (logPos < 1024 * 1024 && (line = reader.readLine()) != null) { // 读取大小控制在1M
				line = line + "\r\n";
				logPos += line.getBytes().length; // logPos控制即将读取的位置
				// Lines without both "<" and ">" still count toward logPos but are dropped.
				// Example: "2<a>x</a>" becomes 11 bytes with "\r\n", so logPos is 11 and group 2
				// gets "<a>x</a>\r\n".
				if(line.indexOf("<") != -1 && line.indexOf(">") != -1){ // 包含有效信息
					int ct = parseLogType(line);
					String log = line.substring(line.indexOf("<") , line.length());
					if (content.containsKey(ct)) {
						StringBuffer logBuffer = content.get(ct);
						logBuffer.append(log);
					} else {
						StringBuffer logBuffer = new StringBuffer();
						content.put(ct, logBuffer.append(log));
					}
				}
			}
		} catch (IOException e) {
			StatLog.logError("StatisticsManager", e.toString());
			content = null;
			logPos = 0;
		} catch (Exception e) {
			StatLog.logError("StatisticsManager", e.toString());
			content = null;
			logPos = 0;
		} catch (OutOfMemoryError e) {
			StatLog.logError("StatisticsManager", e.toString());
			content = null;
			logPos = 0;
		} finally {
			// If bytes were read but none held a valid entry, clearLogs cuts them off so they are
			// not read again; after an exception logPos is 0, so nothing is cut.
			if (content == null || content.isEmpty()) {
				if(logPos > 0){
					clearLogs(); // 已读取的内容中没有有效日志，需要清理
				}
			}
		}
		return content;
	}

	/**
	 * 一个阶段的发送完成(成功~失败)<br/>
	 * 
	 * @param success
	 */
	private void onSendFinished(boolean success) {
		// On success the sent bytes are removed. On failure the file is kept whole and logPos
		// becomes -1, so the next round reads the same lines from the start.
		if (success) {
			clearLogs();
		} else {
			resetLogFile();
		}
		sending = false ;
		failCount = 0;
	}

	/**
	 * 保存下一次读取文件的位置<br/>
	 */
	private void saveLogPos() {
		// commit() writes at once and blocks, which happens on the IO thread.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("logPos", logPos);
			editor.commit();
		}
	}
	
	/**
	 * 保存发送的当前时间<br/>
	 */
	private void saveSendTime() {
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("sendTime", sendTime);
			editor.commit();
		}
	}

	/**
	 * 关闭文件读写器并重置日志文件的位置标识，但是不清空文件<br/>
	 */
	private void resetLogFile() {
		// Once both are closed, the next openReader starts at the file's beginning and the next
		// openWriter reopens it in append mode.
		if (logReader != null) {
			try {
				logReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			logReader = null;
		}
		if (logWriter != null) {
			try {
				logWriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			logWriter = null;
		}
		logPos = -1;
		saveLogPos();
		/*** 记录本次发送时间 */
		sendTime = System.currentTimeMillis();
		saveSendTime();
	}

	/**
	 * 清空已发送的日志<br/>
	 * 先裁剪日志，再重置日志文件<br/>
	 */
	private void clearLogs() {
		// The trim has to come first because it needs logPos, and resetLogFile sets logPos to -1.
		trimSentLogs(); // 裁剪日志
		resetLogFile(); // 初始化
	}
	
	/**
	 * 裁剪日志<br/>
	 * 原理就是拷贝当前日志中logPos之后的日志到文件中<br/>
	 */
	private void trimSentLogs() {
		// Example: a 5,000-byte playLog with logPos 3,000 gives a 2,000-byte temp file, which then
		// replaces playLog. With logPos 0 or less, only the position is reset.
		SafeFile oldFile = new SafeFile(StorageHelper.getStoragePath() + "playLog");
		SafeFile newFile = new SafeFile(StorageHelper.getStoragePath() + tmpLogName);
		boolean needCopyNew = true;
		if (logPos > 0 && oldFile.exists()) {
			FileInputStream inFile = null;
			FileOutputStream outFile = null;
			try {
				// An old temp file is deleted, and FileOutputStream then creates it again empty.
				if (newFile.exists()) { // 临时文件已经存在，需要重建
					newFile.delete();
				} else {
					newFile.createFile();
				}
				inFile = new FileInputStream(oldFile.getFile());
				outFile = new FileOutputStream(newFile.getFile());
				inFile.skip(logPos);
				int size = -1;
				byte[] data = new byte[1024];
				while ((size = inFile.read(data)) != -1) {
					outFile.write(data, 0, size);
				}
			} catch (FileNotFoundException e) {
				needCopyNew = false;
				e.printStackTrace();
			} catch (IOException e) {
				needCopyNew = false;
				e.printStackTrace();
			} finally {
				try {
					if (outFile != null) {
						outFile.close();
						outFile = null;
					}
					if (inFile != null) {
						inFile.close();
						inFile = null;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The position is saved as -1 before the old file is deleted.
			logPos = -1;
			saveLogPos();
			oldFile.delete();
			if (needCopyNew) { // 重命名
				newFile.moveTo(oldFile);
			}
		} else {
			logPos = -1;
			saveLogPos();
		}
	}

	/**
	 * 发送指定语音播放记录信息
	 * 
	 * @param send_info
	 */
	private void sendLog(String send_info) {
		
		if(TextUtil.isEmpty(send_info)){
			return ;
		}

		/** 没有链接网络，写到缓存中 */
		if (!NetworkUtil.isNetworkConnected(context)) {
			// Offline, the whole string goes to the cache with its prefix, so readPlayLogs can
			// later group it by that type.
			appendToBuffer(send_info);
			return ;
		}
		
		// Online, the text before the first "<" is cut off and the SDK version is used as the
		// message type.
		String log = send_info.substring(send_info.indexOf("<") , send_info.length());
		if(TextUtil.isEmpty(log)){
			return ;
		}
		
		StatLog.logDebug("StatisticsManager", "sendStaticsPlayLogInfo send_info: \r\n" + log);
		uploadPack(log, SDKEngine.getInstance().getSDKVersion(), playLogCallback);
	}
	
	private ResultListener playLogCallback = new ResultListener() {

		@Override
		public void onResult(int errorCode, String msg) {
			if(errorCode == 0){
				StatLog.logDebug("StatisticsManager", "mSendcallback_SendNow OK \r\n");
			}else{
				StatLog.logDebug("StatisticsManager", "mSendcallback_SendNow Err :" + msg);
				String send_info = SDKEngine.getInstance().getSDKVersion() + msg;
				appendToBuffer(send_info);
			}
		}
		
	};

	/**
	 * 统计数据上传的记录信息
	 * 
	 * @param pack_data
	 */
	
	private void uploadPack(final String pack_data, int pack_msg_type, final ResultListener resultListener) {

		// The steps are: wrap the data in the common XML envelope, encode it with the default
		// charset, gzip it, hex-encode it, then upload it on the thread pool. The callback gets 0
		// and "" on success; otherwise it gets the reporter's code and the unwrapped pack_data, so
		// the caller can cache it again.
		if (TextUtil.isEmpty(pack_data)) {
			return;
		}
		String xml_pack = XmlProtocolConfig.buildXml(pack_data , pack_msg_type);

		StatLog.logDebug("StatisticsManager", "getXmlPack  \r\n" + xml_pack);

		StringBuilder sb = new StringBuilder();
		sb.append(xml_pack);
		byte[] data = sb.toString().getBytes();
		if (data == null || data.length == 0) {
			return;
		}
		final String compressed;
		try {
			compressed = GzipUtil.toHexString(GzipUtil.gzip(data));//gzip
			StatLog.logDebug("StatisticsManager", "压缩后的：" + compressed);
		} catch (Exception e) {
			e.printStackTrace();
			StatLog.logError("StatisticsManager", e.toString());
			return;
		}
		if (TextUtil.isEmpty(compressed)) {
			return;
		}

		MinPriorityThreadPool.submit(new Job() {
			// Written in run() and read in onPostRun(); any result other than 0 counts as a
			// failure.
			int result = -1;

			@Override
			protected void run() {
				result = StatisticsReporter
						.uploadReport(ApiUrls.getInstance().reportSongsUrl,
								compressed);
			}

			@Override
			public void onPostRun() {
				if (0 == result) {
					if (null != resultListener) {
						resultListener.onResult(0, "");
					} else {
						StatLog.logError("Job", "resultListener is null");
					}
				} else {
					if (null != resultListener) {
						resultListener.onResult(result, pack_data);
					} else {
						StatLog.logError("Job", "resultListener is null");
					}
				}
			}
		});

	}

	/**
	 * A code of 0 means success; any other code means failure, and msg then holds the pack data
	 * that failed.
	 */
	public interface ResultListener {
		public void onResult(int code, String msg);
	}

}
