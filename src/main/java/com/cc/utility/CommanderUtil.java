/*
 * Translates numeric command codes, found in SMS bodies or XML Cmd tags, into command-name
 * constants, and dispatches Command objects to the matching SIUtil call. getSmsCommand and
 * getXmlCommand both map codes 0, 9 to 13, 16 and 17 to these constants and return null for
 * anything else. execute branches on the command's name and passes the handler and what through
 * for UPDATE and SET_PIC. createCommandString builds the SMS form in the reverse direction, and
 * getNoticeText supplies user-facing text for UPDATE and SET_PIC only.
 */
package com.cc.utility;

import android.os.Handler;
import android.util.Log;

import com.cc.model.Command;
import com.cc.settings.Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CommanderUtil
{
	private static final String TAG = CommanderUtil.class.getSimpleName() + "--->";
	public static final String NONE = "NONE";
	public static final String NOTIFY = "NOTIFY";//9在主页显示版本更新和推荐信息
	public static final String REGISTE = "REGISTE";//10当激活时要向服务器注册
	public static final String UPDATE = "UPDATE";//11版本更新
	public static final String SET_PIC = "SET_PIC";//12更新来电动画
	public static final String SET_FRIEND = "SET_FRIEND";//13更新联系人
	public static final String SET_AD = "SET_AD";//16联动广告设置
	public static final String SET_SI = "SET_SI";//17推送设置
	
	public static void execute(Command cmd, 
			Handler handler, //UPDATE、SET_PIC时传进来的所用
			int what //UPDATE、SET_PIC时传进来的所用
	)
	{
		if (cmd.equals(NONE)) //该命令不需要执行
		{
			return;
		}
		
		if (cmd.getName().equals(NOTIFY))
		{
			cmdNOTIFY();
		}
		else if (cmd.getName().equals(REGISTE))
		{
			cmdREGISTE();
		}
		else if (cmd.getName().equals(UPDATE))
		{
			cmdUPDATE(cmd, //UPDATE时传进来的参数所用 
					handler, what);
		}
		else if (cmd.getName().startsWith(SET_PIC))
		{
			// A SET_PIC name may carry arguments as "SET_PIC#animeId#phoneNumber": exactly three
			// #-separated parts run the single-number update, any other count is only logged, and
			// a name without # runs the general cmdSET_PIC.
			if(cmd.getName().indexOf("#")!=-1){
				String[] arg = cmd.getName().split("#");
				if(arg.length==3){
					String callAnimeId=arg[1];
					String phoneNumber=arg[2];
					cmdSET_PIC_new(handler, phoneNumber,callAnimeId, what);
				}else{
					Log.d(TAG,"CommanderUtil->execute cmd.getName() is valiad");
				}
			}else{
				cmdSET_PIC(handler, what);
			}
		}
		else if (cmd.getName().equals(SET_FRIEND))
		{
			
		}
		else if (cmd.getName().equals(SET_AD))
		{
			
		}
		else if (cmd.getName().equals(SET_SI))
		{
			cmdSET_SI();
		}
	}
	
	//根据短信内容获取指令
	public static String getSmsCommand(String smsContent)
	{
		String cmd = null;
		// The message must begin with this four-byte header, and the byte at index 4, right after
		// it, is the command code; for example 12 gives SET_PIC. Bytes come from getBytes with the
		// platform default charset, and an unknown code leaves cmd null.
		String prefix = new String(new byte[]{115, 60, 94, 63});
		if (smsContent.startsWith(prefix))//短信标识
		{
			byte[] array = smsContent.getBytes();
			byte commandByte = array[4];
			switch (commandByte)//短信命令
			{
			case 0:
				cmd = NONE;
				break;
			case 9:
				cmd = NOTIFY;
				break;
			case 10:
				cmd = REGISTE;
				break;
			case 11:
				cmd = UPDATE;
				break;
			case 12:
				cmd = SET_PIC;
				break;
			case 13:
				cmd = SET_FRIEND;
				break;
			case 16:
				cmd = SET_AD;
				break;
			case 17:
				cmd = SET_SI;
				break;
			default:
				break;
			}
		}
		
		return cmd;
	}
	
	//根据xml中的Cmd标签内容获取命令
	public static String getXmlCommand(String cmdNumber)
	{
		// Returns null for null input or an unrecognised number; for example "11" gives UPDATE.
		String cmd = null;
		if (cmdNumber != null)
		{
			if (cmdNumber.equals("0"))
			{
				cmd = NONE;
			}
			else if (cmdNumber.equalsIgnoreCase("9"))
			{
				cmd = NOTIFY;
			}
			else if (cmdNumber.equalsIgnoreCase("10"))
			{
				cmd = REGISTE;
			}
			else if (cmdNumber.equalsIgnoreCase("11"))
			{
				cmd = UPDATE;
			}
			else if (cmdNumber.equalsIgnoreCase("12"))
			{
				cmd = SET_PIC;
			}
			else if (cmdNumber.equalsIgnoreCase("13"))
			{
				cmd = SET_FRIEND;
			}
			else if (cmdNumber.equalsIgnoreCase("16"))
			{
				cmd = SET_AD;
			}
			else if (cmdNumber.equalsIgnoreCase("17"))
			{
				cmd = SET_SI;
			}	
		}
		return cmd;
	}
	
	//获取命令对应的提示文本
	public static String getNoticeText(String cmd)
	{
		// Only UPDATE and SET_PIC produce text; every other command, known or not, returns null.
		// cmd must not be null.
		String noticeText = null;
		if (cmd.equals(NONE))
		{
			
		}
		else if (cmd.equals(NOTIFY))
		{
			
		}
		else if (cmd.equals(REGISTE))
		{
			
		}
		else if (cmd.equals(UPDATE))
		{
			noticeText = "检测到有新版本，请点击进入下载";
		}
		else if (cmd.equals(SET_PIC))
		{
			noticeText = "您的好友给你设置了来电动画！";
		}
		else if (cmd.equals(SET_FRIEND))
		{
			
		}
		else if (cmd.equals(SET_AD))
		{
			
		}
		else if (cmd.equals(SET_SI))
		{
			
		}
		return noticeText;
	}
	
	//构造命令字符串(目前只写入12:来电动画),同时自动封装上短信头
	public static String createCommandString(String cmdText)
	{
		String smsCommandString = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			// Layout is the header, then code 12 only when cmdText is SET_PIC, then two trailing
			// bytes, so for other texts the code byte is left out. The bytes are turned into a
			// String with the default charset, and an IOException leaves the result null.
			baos.write(new byte[]{115, 60, 94, 63});//封装短信标识
			if (cmdText.equals(SET_PIC))
			{
				baos.write(new byte[]{12});
			}
			baos.write(new byte[]{26, 126});
			byte[] datas = baos.toByteArray();
			baos.close();
			smsCommandString = new String(datas);
		}
		catch (IOException e)
		{
		
		}
		
		return smsCommandString;
	}
	
	/**
	 * 在主页显示信息也在详情里显示
	 */
	public static void cmdNOTIFY()
	{
		// Called with a null handler and 0, so no caller is notified.
		SIUtil.getNotify(null, 0);
	}
	
	/**
	 * 设置注册信息
	 */
	public static void cmdREGISTE()
	{
		SIUtil.getMobileRegistsSI();
	}

	/**
	 * 执行更新
	 */
	public static void cmdUPDATE(Command cmd, Handler handler, int what)
	{
		// The stored auto-update setting is the default; a Boolean param overrides it, and a param
		// of any other type is ignored.
		boolean isAutoDownload = Common.getIsAutoUpdate();//是否下载新更新
		//命令参数为Boolean时以它决定是否自动下载
		if (cmd.getParam() != null && cmd.getParam() instanceof Boolean)
		{
			isAutoDownload = (Boolean)cmd.getParam();
		}
		
		SIUtil.getVerInfo(My.getAppVersion(), isAutoDownload, false, handler, what);
	}

	/**
	 * 设置显示您的来电动画方式为来电动画
	 */
	public static void cmdSET_PIC(Handler handler, //点击消息通知条中的字进入来电动画预览时所传进来的，如果从服务器返回则为null(非常重要的赋值对象，别丢没了)
			int what //点击消息通知条中的字进入来电动画预览时所传进来的
	)
	{
		// Nothing runs unless displaying call animations is enabled; handler is null when the
		// command came from the server.
		if (Common.getIsShowDisplayItsCallScreenType())//如果设置为显示来电动画了就执行命令
		{
			SIUtil.getBeCalledAnime(handler, what);//获取并设置来电动画
		}
	}
	
	/**
	 *更新号码和动画关系
	 */
	public static void cmdSET_PIC_new(Handler handler, String phoneNumber,String callAnimeId,//点击消息通知条中的字进入来电动画预览时所传进来的
			int what //点击消息通知条中的字进入来电动画预览时所传进来的
	)
	{
		// Same setting check as cmdSET_PIC, but only the animation for the given number and
		// animation id is fetched.
		if (Common.getIsShowDisplayItsCallScreenType())//如果设置为显示来电动画了就执行命令
		{
			SIUtil.getSingleCalledAnime(handler,phoneNumber,callAnimeId,what);
		}
	}

	/**
	 * 初始化推送设置
	 */
	public static void cmdSET_SI()
	{
		SIUtil.getSI();
	}
}
