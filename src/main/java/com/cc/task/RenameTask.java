package com.cc.task;

import com.cc.utility.IOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 把文件src移到dst（一般是下载任务的临时文件移到资源目录），需要时创建dst的上级目录。
 * dst已存在时：overwrite为true则替换；为false则保留已有的dst，删除src，任务照样完成。
 */
public class RenameTask extends Task {

	private static final long serialVersionUID = -6725103949526604185L;

	private String src;
	private String dst;
	private boolean overwrite;

	@Override
	public void init() {
		setName("保存文件");
	}

	/**
	 * @param overwrite
	 *            dst已存在时是否覆盖
	 */
	public RenameTask(String src, String dst, boolean overwrite) {
		this.src = src;
		this.dst = dst;
		this.overwrite = overwrite;
	}

	@Override
	public void process() throws Exception {
		if (src == null || dst == null) {
			throw new IllegalArgumentException("RenameTask: src |" + src + "| or dst |" + dst + "| is null");
		}
		setStatusText("正在保存文件");
		File from = new File(src);
		File to = new File(dst);
		if (from.getCanonicalPath().equals(to.getCanonicalPath())) {
			return;
		}
		if (!from.isFile()) {
			// 上次已移动成功但没来得及记录完成
			if (to.isFile()) {
				return;
			}
			throw new FileNotFoundException("RenameTask: " + src + " not found");
		}
		if (to.isFile()) {
			if (!overwrite) {
				from.delete();
				return;
			}
			to.delete();
		}
		if (to.getParentFile() != null) {
			to.getParentFile().mkdirs();
		}
		// 不同文件系统间renameTo会失败，改为复制后删除
		if (!from.renameTo(to)) {
			if (!IOUtils.copyFile(dst, src)) {
				to.delete();
				throw new IOException("RenameTask: can't move " + src + " to " + dst);
			}
			from.delete();
		}
	}
}
