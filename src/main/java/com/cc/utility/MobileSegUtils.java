/*
 * Builds and queries a binary file that maps a phone number to a region and a card type.
 * writeRegion turns a text file into this layout: a region table, a card-type table, one data
 * segment per three-digit prefix, a prefix index, and a 24-byte trailer of six little-endian ints.
 * The trailer gives the start and end byte of the region table, the card table and the index.
 * Every section except the trailer is XORed with 194 byte by byte through appendRegion. getRegion
 * and readRegion seek to the trailer offsets and undo this with encodeOrDecodeBytes. initRegionTxt
 * can produce the per-prefix lines that writeRegion reads after its first two lines.
 */
package com.cc.utility;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 手机号段文件的写入和读取
 *
 */
public class MobileSegUtils {

	/**
	 * Looks up one sample number in r.db in the working directory and prints the region and card
	 * type joined by a dash.
	 */
	public static void main(String[] args) {
		//测试getRegion方法
		String[] area = getRegion("r.db", "13800000000");
		System.out.println(area[0]+"-"+area[1]);
	}

	//把dir文件夹下每个文件的手机号段信息写到dfilename，每个文件一行，以文件名第6到8个字符加冒号开头
	public static void initRegionTxt(String dir, String dfilename){
		File dirFile = new File(dir);
		if(dirFile.isDirectory()){
			File[] files = dirFile.listFiles();
			for(File file : files){
				try {
					FileInputStream fs = new FileInputStream(file);
					DataInputStream is = new DataInputStream(fs);
					// The output is opened in append mode for each file, so earlier lines and any
					// existing content of dfilename are kept.
					FileOutputStream dfs = new FileOutputStream(dfilename, true);
					DataOutputStream dos = new DataOutputStream(dfs);
					// Characters at indices 5 to 7 become the prefix; a name shorter than eight
					// characters throws, and the catch skips that file after printing the trace.
					String cardType = file.getName().substring(5, 8);
					dos.write((cardType + ":").getBytes("UTF-8"));
					byte[] buffer = new byte[1024];
					int r;
					while((r = is.read(buffer)) > 0) 
						dos.write(buffer, 0, r);
					// Ends the record as one line in the form prefix:content, the shape
					// writeRegion expects from its third line on.
					dos.write('\n');
					dos.close();
					dfs.close();
					is.close();
					fs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}	
	}
	
	/**
	 * 将文本格式的手机号段写入手机号码文件
	 */
	public static void writeRegion(String fn, String dfilename){
		try {
			// Deleting first makes the file start empty, which the offsets below rely on, since
			// they count from byte 0 while appendRegion appends.
			File fileDn = new File(dfilename);
			if(fileDn.exists())
				fileDn.delete();
			FileInputStream fs = new FileInputStream(fn);
			DataInputStream is = new DataInputStream(fs);
			//转码UTF-8能分别按顺序读取中文字符，而不转UTF-8直接打印出来是乱码
			BufferedReader bf = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String str;
			List<String> regionlist = new ArrayList<String>();
			while((str = bf.readLine()) != null){
				System.out.println(str);
				regionlist.add(str);
			}
			bf.close();
			is.close();
			fs.close();
			int[] ses = new int[6];//地域起始字节，地域结束字节，电话卡类型起始字节，电话卡类型结束字节，号段起始字节，号段结束字节
			byte[] buffer = regionlist.get(0).getBytes("UTF-8");
			appendRegion(dfilename, buffer, true);
			ses[0] = 0;
			// Offsets are inclusive, so a 10-byte region table occupies bytes 0 to 9.
			ses[1] = buffer.length - 1;
			//地域和电话卡类型的起始和结束下标刚好相差1，第二个地域的起始下标等于第一个地域字符串长度（减1）
			buffer = regionlist.get(1).getBytes("UTF-8");
			appendRegion(dfilename, buffer, true);
			ses[2] = ses[1] + 1;
			// Continuing the example, a 5-byte card table sits at bytes 10 to 14, and count holds
			// 14, the last byte written so far.
			ses[3] = ses[2] + buffer.length - 1;
			int count = ses[3];
			StringBuilder sb = new StringBuilder();
			for(int i = 2; i < regionlist.size(); i++){
				String s = regionlist.get(i);
				String region = s.substring(0, s.indexOf(":"));
				buffer = s.substring(s.indexOf(":") + 1).getBytes("UTF-8"); // decoded as UTF-8
				appendRegion(dfilename, buffer, true);
				// count moves to the first byte of this segment; for a 3-byte segment after the
				// example it is 15, the entry reads prefix,15,17| and count ends at 17.
				count ++;
				sb.append(region).append(",").append(count).append(",");
				count += buffer.length - 1;
				sb.append(count).append("|");
			}
			
			buffer = sb.toString().getBytes("UTF-8");
			appendRegion(dfilename, buffer, true);
			// The index follows the last segment, so in the example it starts at byte 18.
			ses[4] = count + 1;
			ses[5] = ses[4] + buffer.length - 1;
			for(int i = 0; i < ses.length; i++){
				// These are written unencoded and last, so readers find the six offsets in the
				// final 24 bytes.
				appendRegion(dfilename, int32ToByte(ses[i]), false);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**将字节信息追加写入文件，encode: true时每个字节与194异或后写入；
	 * false时原样写入（用于文件结尾记录各字段起止位置的int）。*/
	public static void appendRegion(String dfilename, byte[] buffer, boolean encode){
		try {
			FileOutputStream dfs = new FileOutputStream(dfilename, true);
			DataOutputStream dos = new DataOutputStream(dfs);
			for(int i = 0; i < buffer.length; i++){
				if(encode){
					// write(int) keeps only the low eight bits, so the sign extension of a
					// negative byte before the XOR does not change the byte written.
					dos.write(buffer[i] ^ 194);	
				}else{
					dos.write(buffer[i]);
				}
			}			
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 读取手机号码归属地字符串
	 * @param dfilename 手机号段文件
	 * @param src 传进的手机号
	 * @return 归属地和电话卡类型
	 */
	public static String[] getRegion(String dfilename, String src){
		//对号码进行预处理
		src = StringUtil.replaceIP(src);
		String[] result = new String[2];
		result[0] = "未知地区";
		result[1] = "";
		if(src == null || src.length() == 0){
			return result;
		}
		// Short numbers starting with 1, and any number whose first digit is 3 or more, are
		// reported as local without opening the file; a non-digit first character makes parseInt
		// throw to the caller.
		if(src.startsWith("1") && src.length() < 10){
			result[0] = "本地号码";
			return result;
		}else{
			//首位大于2的号码视为本地号码，不查询
			if(Integer.parseInt(src.substring(0, 1)) > 2){
				result[0] = "本地号码";
				return result;
			}
		}
		// At least seven characters are needed because digits 4 to 7 are read below.
		if(src.length() < 7){
			//号码太短，不查询
			return result;
		}
		RandomAccessFile rf = null;
		try {
			String sarea, scard;//地域，电话卡类型
			boolean bsuccess;
			bsuccess = false; 
			int ser = 0;
			int sec = 0;
			String s1 = src.substring(0, 3);//号码的前三个字节
			rf = new RandomAccessFile(dfilename, "r");
			// The trailer is read as six 4-byte little-endian ints, in the order writeRegion wrote
			// them.
			rf.seek(rf.length() - 24);			
			int es[] = new int[6];//地域起始字节，地域结束字节，电话卡类型起始字节，电话卡类型结束字节，号段起始字节，号段结束字节
			byte[] b = new byte[4];
			for(int i = 0; i < es.length; i++){
				rf.read(b);
				es[i] = byteToInt32(b);
			}
			
			//查找号码的前三个字节  所在地
			rf.seek(es[4]);
			byte[] buffer = new byte[es[5] - es[4] + 1];
			rf.read(buffer);
			encodeOrDecodeBytes(buffer);
			
			String sroulette = new String(buffer, "UTF-8");
			// Each match is one record up to its pipe; replaceAll strips the pipe and split
			// separates the comma fields.
			String regex = "(.*?)\\|";
			Pattern pt = Pattern.compile(regex);
			Matcher mt = pt.matcher(sroulette);
			String s2;
			String[] temp;
			while(mt.find()){
				s2 = mt.group(0);
				temp = s2.replaceAll(regex, "$1").split(",");
				// Index records are prefix,start,end; the first record whose prefix equals the
				// number's first three characters gives the segment bounds.
				if(temp[0].equals(s1)){
					bsuccess = true;
					ser = Integer.valueOf(temp[1]);
					sec = Integer.valueOf(temp[2]);
					break;
				}
			}
			sarea = "";
			if(bsuccess){
				bsuccess = false;
				rf.seek(ser);
				buffer = new byte[sec - ser + 1];
				rf.read(buffer);
				encodeOrDecodeBytes(buffer);
				
				String sroulette2 = new String(buffer, "UTF-8");
				//判断手机号码中4、5、6、7的区间
				int middlePhone = Integer.valueOf(src.substring(3, 7));
				pt = Pattern.compile(regex);
				mt = pt.matcher(sroulette2);
				int start;
				int end;
				// Segment records are start,end,code; for 13800120000, digits 4 to 7 read as 12,
				// and the first record whose inclusive range contains 12 supplies the code.
				while(mt.find()){
					s2 = mt.group(0);
					temp = s2.replaceAll(regex, "$1").split(",");
					start = Integer.valueOf(temp[0]);
					end = Integer.valueOf(temp[1]);
					if(middlePhone >= start && middlePhone <= end){
						bsuccess = true;
						sarea = temp[2];
						break;
					}
				}
			}
			
			sroulette = "";
			if(bsuccess){
				bsuccess = false;
				rf.seek(es[0]);
				buffer = new byte[es[1] - es[0] + 1];
				rf.read(buffer);
				encodeOrDecodeBytes(buffer);
				
				String s3 = new String(buffer, "UTF-8");
				pt = Pattern.compile(regex);
				mt = pt.matcher(s3);
				while(mt.find()){
					s2 = mt.group(0);
					temp = s2.replaceAll(regex, "$1").split(",");
					// Region records are code,name1,name2; the result is name1 alone when both
					// names are equal, otherwise name1,name2.
					if(temp[0].equals(sarea)){
						bsuccess = true;
						sroulette = temp[1];
						if(temp[1].equals(temp[2])){
							
						}else{
							sroulette += ("," + temp[2]);
						}
						break;
					}
				}
			}
			// If any of the three lookups failed, the region becomes unknown, but the card type is
			// still looked up.
			if(!bsuccess)
				sroulette = "未知地区";
			scard = "";
			rf.seek(es[2]);
			buffer = new byte[es[3] - es[2] + 1];
			rf.read(buffer);
			encodeOrDecodeBytes(buffer);
			
			String s4 = new String(buffer, "UTF-8");
			pt = Pattern.compile(regex);
			mt = pt.matcher(s4);
			while(mt.find()){
				s2 = mt.group(0);
				temp = s2.replaceAll(regex, "$1").split(",");
				bsuccess = false;
				// The first card record with the prefix in any field gives its last field as the
				// type.
				for(int i = 0; i < temp.length; i++){
					if(temp[i].equals(s1)){
						bsuccess = true;
						break;
					}
				}
				if(bsuccess){
					scard = temp[temp.length - 1];
					break;
				}
			}
			rf.close();
			result[0] = sroulette;
			result[1] = scard;
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			// The file is closed here even when parsing threw; result then still holds the
			// defaults set at the start.
			if(rf != null)
				try {
					rf.close();
				} catch (Exception e2) {
				}
		}
		return result;
	}
	
	/**
	 * Prints the six trailer offsets, the three decoded sections, and every per-prefix segment
	 * found through the index, so a file built by writeRegion can be checked.
	 */
	public static void readRegion(String dfilename){
		try {
			RandomAccessFile rf = new RandomAccessFile(dfilename, "r");
			rf.seek(rf.length() - 24);
			int[] es = new int[6];//地域起始字节，地域结束字节，电话卡类型起始字节，电话卡类型结束字节，号段起始字节，号段结束字节
			byte[] b = new byte[4];
			for(int i = 0; i < es.length; i++){
				rf.read(b);
				es[i] = byteToInt32(b);
				System.out.println(es[i]);
			}
			rf.seek(es[0]);
			byte[] buffer = new byte[es[1] - es[0] + 1];
			rf.read(buffer);
			encodeOrDecodeBytes(buffer);
			
			String s = new String(buffer, "UTF-8");
			System.out.println(s);
			
			rf.seek(es[2]);
			buffer = new byte[es[3] - es[2] + 1];
			rf.read(buffer);
			encodeOrDecodeBytes(buffer);
			s = new String(buffer, "UTF-8");
			System.out.println(s);
			
			rf.seek(es[4]);
			buffer = new byte[es[5] - es[4] + 1];
			rf.read(buffer);
			encodeOrDecodeBytes(buffer);
			s = new String(buffer, "UTF-8");
			System.out.println(s);
			
			// split drops the empty text after the final pipe, so every element is a full
			// prefix,start,end record.
			String[] ss = new String(buffer, "UTF-8").split("\\|");
			String[] temp;
			int s1, s2;
			for(String s3 : ss){
				System.out.println(s3);
				temp = s3.split(",");
				s1 = Integer.parseInt(temp[1]);
				s2 = Integer.parseInt(temp[2]);
				rf.seek(s1);
				buffer = new byte[s2 - s1 + 1];
				rf.read(buffer);
				encodeOrDecodeBytes(buffer);
				s = new String(buffer, "UTF-8");
				System.out.println(s);
			}
			rf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 每个字节与194异或，编码和解码相同
	 */
	public static void encodeOrDecodeBytes(byte[] bs){
		// Applying the XOR twice restores the bytes, so the same call decodes what appendRegion
		// encoded.
		for(int i = 0; i < bs.length; i++){
			bs[i] = (byte) (bs[i] ^ 194);
		}
	}
	
	/**读取并打印lng文件开头的两个int*/
	public static void readLng(String dfilename){
		try {
			FileInputStream fs = new FileInputStream(dfilename);
			DataInputStream is = new DataInputStream(fs);
			byte[] b = new byte[4];
			is.read(b);
			int i = byteToInt32(b);
			System.out.println(i);
			is.read(b);
			i = byteToInt32(b);
			System.out.println(i);
			is.close();
			fs.close();		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void writeLng(String dfilename){
		try {
			RandomAccessFile rf = new RandomAccessFile(dfilename, "rw");
			rf.write(int32ToByte(812525));
			// The second write at offset 0 replaces the first, so the first four bytes end up
			// holding 923756.
			rf.seek(0);
			rf.write(int32ToByte(923756));
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//只能转short
	private static byte[] intToByte(int i){
		// The low byte comes first, so 300 becomes 0x2C, 0x01, and bits above 16 are dropped.
		byte[] buffer = new byte[2];
		buffer[0] = (byte) i;
		buffer[1] = (byte) (i >> 8);
		return buffer;
	}
	
	private static int byteToInt(byte[] array){
		// Masking with 0xFF stops sign extension, so 0x2C, 0x01 reads back as 300.
		return (array[1] & 0xFF) << 8 | (array[0] & 0xFF);
	}
	
	/**将int转为低字节在前，高字节在后的byte数组*/  
	private static byte[] int32ToByte(int i){
		// For example, 258 becomes 2, 1, 0, 0.
		byte[] buffer = new byte[4];
		buffer[0] = (byte) i;
		buffer[1] = (byte) (i >> 8);
		buffer[2] = (byte) (i >> 16);
		buffer[3] = (byte) (i >> 24);
		return buffer;
	}
	
	private static int byteToInt32(byte[] array){
		// Each byte is masked before the shift, so a byte of -1 adds 255 instead of setting all
		// the higher bits.
		return (array[3] & 0xFF) << 24 | (array[2] & 0xFF) << 16 | (array[1] & 0xFF) << 8 | (array[0] & 0xFF);
	}
}
