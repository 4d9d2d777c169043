package com.cc.task;

import com.cc.model.ImpressionDetail;
import com.cc.utility.AdvertUtils;
import com.cc.utility.IOUtils;
import com.cc.utility.SIUtil;
import com.cc.utility.SecurityImpl;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * 上传广告展示记录（AdvertUtils.getImpressionDetailPath()，由Cc.recordCallInfo加密保存的JSON），
 * 成功后清除记录文件；上传失败抛出异常，由TaskManager重试。
 */
public class SendImpressionDetailTask extends Task {

	private static final long serialVersionUID = -2093582307218560463L;

	@Override
	public void init() {
	}

	@Override
	public void process() throws Exception {
		String path = AdvertUtils.getImpressionDetailPath();
		byte[] data = IOUtils.getFile(path);
		if (data == null) {
			return; // 没有记录
		}
		String json = decrypt(data);
		List<ImpressionDetail> sent = parse(json);
		if (json == null || (sent != null && sent.size() == 0)) {
			// 无法解密的记录无法上传，与recordCallInfo一样丢弃
			AdvertUtils.clearImpressionDetail();
			return;
		}
		if (!SIUtil.sendImpressionDetail(json)) {
			throw new IOException("SendImpressionDetailTask: upload failed");
		}

		// 上传期间可能有新的记录加在文件前面（recordCallInfo），只保留这些新记录
		byte[] now = IOUtils.getFile(path);
		List<ImpressionDetail> list = now == null || Arrays.equals(now, data) || sent == null ? null : parse(decrypt(now));
		if (list == null) {
			AdvertUtils.clearImpressionDetail();
			return;
		}
		if (list.size() <= sent.size()) {
			return; // 文件已被重写，只有新记录
		}
		list = list.subList(0, list.size() - sent.size());
		String encrypted = new SecurityImpl().encry(AdvertUtils.objectMapper.writeValueAsString(list));
		if (encrypted == null) {
			AdvertUtils.clearImpressionDetail();
		} else {
			IOUtils.saveFile(path, IOUtils.serialize(encrypted));
		}
	}

	/**
	 * 记录文件的内容（IOUtils.serialize的加密文本）解密为JSON，失败时为null
	 */
	private static String decrypt(byte[] data) {
		Object o = IOUtils.unSerialize(data);
		return o instanceof String ? new SecurityImpl().decry((String) o) : null;
	}

	/**
	 * 解析记录的JSON，失败时为null
	 */
	private static List<ImpressionDetail> parse(String json) {
		if (json == null) {
			return null;
		}
		try {
			return AdvertUtils.objectMapper.readValue(json, new TypeReference<List<ImpressionDetail>>() {
			});
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
