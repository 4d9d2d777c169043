/*
 * Keeps one shared, process-wide instance of each settings group and moves each group between
 * memory and its file on disk. Every getter returns its instance while holding a shared lock. Each
 * load method reads the stored copy through IOUtils from the path the instance reports, then
 * copies the entries into the held instance. The groups use different copy rules: some merge and
 * keep keys already in memory, some replace everything, and some read only while the held data is
 * still empty. Data from disk shows up through a getter only after the matching load has run, and
 * save writes any group back to its own path.
 */
package com.cc.settings;

import com.cc.Configs;
import com.cc.model.SI;
import com.cc.utility.IOUtils;

import java.io.IOException;

public class Settings {
	/**
	 * The fields are final, and the load methods change their contents in place, so a reference
	 * handed out by a getter still sees the data after a later load.
	 */
	private static final UserInfo userInfo = new UserInfo();
	private static final ServiceInterface serviceInterface = new ServiceInterface();
	private static final Advert advert = new Advert();
	private static final Common common = new Common();
	private static final ItsCall itsCall = new ItsCall();
	private static final CallPic callPic = new CallPic();
	private static final Sticker sticker = new Sticker();
	private static final Ring ring = new Ring();
	private static final Notice notice = new Notice();
	private static final Help help = new Help();
	private static final Collection collection = new Collection();
	private static final Share share = new Share();
	private static final Index index = new Index();
	private static final SyncCallPic syncCallPic = new SyncCallPic();
	/**
	 * Shared monitor for save, the getters, and the load methods that synchronize on it.
	 */
	private static final Object lock = new Object();

	/**
	 * Serializes the group and writes the result to the group's own path. A null argument is
	 * rejected before any IO takes place, and IOException from IOUtils propagates to the caller.
	 */
	public static void save(final Cc<?> setting) throws IOException {
		synchronized (lock) {
			if (setting == null) {
				throw new IllegalArgumentException("setting is null");
			}
			IOUtils.saveFile(setting.getPath(), IOUtils.serialize(setting));
		}
	}

	public static UserInfo getUserInfo() {
		synchronized (lock) {
			return userInfo;
		}
	}

	public static void loadUserInfo() throws IOException {
		synchronized (lock) {
			// Merges without overwriting: keys already in memory win. If setUid("5") ran first and
			// the file holds UID "3", UID stays "5", and only keys absent in memory are added from
			// the file.
			UserInfo uinfo = (UserInfo) IOUtils.unSerialize(IOUtils
					.getFile(userInfo.getPath()));
			// A null result from unSerialize is reported as an IOException whose message carries
			// the group's code.
			if (null == uinfo) {
				throw new IOException("E000009:UserInfo");
			} else {
				for (String key : uinfo.getSettings().keySet()) {
					if (!(userInfo.getSettings().containsKey(key))) {
						String value = uinfo.getSettings().get(key);
						userInfo.getSettings().put(key, value);
					}
				}
			}
		}
	}

	
	public static SyncCallPic getSyncCallPic() {
		synchronized (lock) {
			return syncCallPic;
		}
	}

	public static void loadSyncCallPic() throws IOException {
		synchronized (lock) {
			SyncCallPic sync = (SyncCallPic) IOUtils.unSerialize(IOUtils
					.getFile(syncCallPic.getPath()));
			if (null == sync) {
				throw new IOException("E000037:SyncCallPic");
			} else {
				// Replaces rather than merges: clearing first drops any key that is not in the
				// stored copy.
				syncCallPic.getSettings().clear();
				for (String key : sync.getSettings().keySet()) {
					String value = sync.getSettings().get(key);
					syncCallPic.getSettings().put(key, value);
				}
			}
		}
	}
	
	
	public static ServiceInterface getServiceInterface() {
		synchronized (lock) {
			return serviceInterface;
		}
	}

	public static void loadServiceInterface() throws IOException {
		synchronized (lock) {
			ServiceInterface si = (ServiceInterface) IOUtils
					.unSerialize(IOUtils.getFile(serviceInterface.getPath()));
			if (null == si) {
				throw new IOException("E000010:SI");
			} else {
				// Stored SI values overwrite keys that already exist in memory, while keys held
				// only in memory survive. An empty stored map leaves the held map unchanged.
				if (si.settings.size() > 0) {
					for (String key : si.getSettings().keySet()) {
						SI value = si.getSettings().get(key);
						serviceInterface.getSettings().put(key, value);
					}
				}
			}
		}
	}

	public static Advert getAdvert() {
		synchronized (lock) {
			return advert;
		}
	}

	public static void loadAdvert() throws IOException {
		synchronized (lock) {
			Advert adv = (Advert) IOUtils.unSerialize(IOUtils.getFile(advert
					.getPath()));
			if (null == adv) {
				throw new IOException("E000016:Advert");
			}

			else {
				// Same keep-existing merge as loadUserInfo.
				for (String key : adv.getSettings().keySet()) {
					if (!(advert.getSettings().containsKey(key))) {
						String value = adv.getSettings().get(key);
						advert.getSettings().put(key, value);
					}
				}
			}
		}
	}

	public static Common getCommon() {
		synchronized (lock) {
			return common;
		}
	}
	
	public static void loadCommon() throws IOException {
		synchronized (lock) {
			// The file is read only while the map is empty, so once any key is present, whether
			// loaded or put, later calls do nothing.
			if (common.getSettings().size() == 0) {
				Common cmn = (Common) IOUtils.unSerialize(IOUtils
						.getFile(common.getPath()));
				if (null == cmn) {
					throw new IOException("E000017:Common");
				}

				else {
					for (String key : cmn.getSettings().keySet()) {
						if (!(common.getSettings().containsKey(key))) {
							String value = cmn.getSettings().get(key);
							common.getSettings().put(key, value);
						}
					}
				}
			}
		}
	}

	public static Help getHelp() {
		synchronized (lock) {
			return help;
		}
	}

	public static void loadHelp() throws IOException {
		// Reads only while the show-map is empty, then replaces both the show-map and the settings
		// map from the stored copy. If the stored show-map is itself empty, the next call reads
		// the file again.
		if (help.getIsShowMap().size() == 0) {
			Help h = (Help) IOUtils.unSerialize(IOUtils.getFile(help.getPath()));

			if (null == h) {
				throw new IOException("E000031:Help");
			} else {
				help.getIsShowMap().clear();
				for (String key : h.getIsShowMap().keySet()) {
					help.getIsShowMap().put(key, h.getIsShowMap().get(key));
				}
				help.getSettings().clear();
				for (String key : h.getSettings().keySet()) {
					help.getSettings().put(key, h.getSettings().get(key));
				}
			}
		}
	}

	public static Share getShare() {
		synchronized (lock) {
			return share;
		}
	}

	public static void loadShare() throws IOException {
		// Guarded both by an empty map and by the static load flag. Once the flag is set, later
		// calls skip reading even if the map has since been emptied.
		if (share.getSettings().size() == 0 && !Share.isLoad()) {
			Share sh = (Share) IOUtils.unSerialize(IOUtils.getFile(share
					.getPath()));
			if (null == sh) {
				throw new IOException("E000033:Share");
			} else {
				share.getSettings().clear();
				share.getSettings().putAll(sh.getSettings());
				Share.setLoad(true);
				try {
					Share.setNoPrompt(Share.isNoPrompt());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}


	public static Index getIndex() {
		synchronized (lock) {
			return index;
		}
	}

	public static void loadIndex() throws IOException {
		// The flag is set before the null check, so a null read still marks the index as loaded
		// and later calls skip. A stored copy with an empty map returns early and leaves the held
		// map untouched.
		if (index.getSettings().size() == 0 && !index.isLoad()) {
			Index ind = (Index) IOUtils
					.unSerialize(IOUtils.getFile(index.getPath()));
			index.setLoad(true);
			if (null == ind) {
				throw new IOException("E000034:Index");
			} else {
				if(ind.getSettings().size()==0)
					return;
				index.getSettings().clear();
				index.getSettings().putAll(ind.getSettings());
				
			}
		}
	}

	public static Collection getCollection() {
		synchronized (lock) {
			return collection;
		}
	}

	public static void loadCollection() throws IOException {
		// Reads only when all three lists are empty. It then replaces each list with the stored
		// one.
		if (collection.getDataPic().size() == 0
				&& collection.getDataRing().size() == 0
				&& collection.getDataMms().size() == 0) {
			Collection h = (Collection) IOUtils.unSerialize(IOUtils
					.getFile(collection.getPath()));

			if (null == h) {
				throw new IOException("E000032:Collection");
			} else {
				collection.getDataPic().clear();
				collection.getDataPic().addAll(h.getDataPic());
				collection.getDataRing().clear();
				collection.getDataRing().addAll(h.getDataRing());
				collection.getDataMms().clear();
				collection.getDataMms().addAll(h.getDataMms());
			}
		}
	}

	public static ItsCall getItsCall() {
		synchronized (lock) {
			return itsCall;
		}
	}

	public static void loadItsCall() throws IOException {
		synchronized (lock) {
			// Copies only a non-null, non-empty stored list, so an empty file leaves the data
			// empty and the next call reads the file again.
			if (itsCall.getData().size() == 0) {
				ItsCall its = (ItsCall) IOUtils.unSerialize(IOUtils
						.getFile(itsCall.getPath()));

				if (null == its) {
					throw new IOException("E000013:ItsCall");
				} else {
					if (its.getData() != null && its.getData().size() > 0) {
						itsCall.getData().clear();
						itsCall.getData().addAll(its.getData());
					}
				}
			}
		}
	}

	public static CallPic getCallPic() {
		synchronized (lock) {
			return callPic;
		}
	}

	public static void loadCallPic() throws IOException {
		synchronized (lock) {
			// Same empty-guard and copy rule as loadItsCall. It also prints the settings root and
			// the resolved path to stderr before reading.
			if (callPic.getData().size() <= 0) {
				String path = callPic.getPath();
				System.err.println("-------Configs.getPATH_SETTING()="
						+ Configs.getPATH_SETTING());
				System.err.println("--------------path=" + path);
				CallPic cp = (CallPic) IOUtils.unSerialize(IOUtils.getFile(path));

				if (null == cp) {
					throw new IOException("E000014:CallPic");
				} else {
					if (cp.getData() != null && cp.getData().size() > 0) {
						callPic.getData().clear();
						callPic.getData().addAll(cp.getData());
					}
				}
			}
		}
	}

	public static Sticker getSticker() {
		synchronized (lock) {
			return sticker;
		}
	}

	public static void loadSticker() throws IOException {
		synchronized (lock) {
			// Same empty-guard and copy rule as loadItsCall.
			if (sticker.getData().size() <= 0) {
				Sticker stc = (Sticker) IOUtils.unSerialize(IOUtils
						.getFile(sticker.getPath()));
				if (null == stc) {
					throw new IOException("E000015:Sticker");
				} else {
					if (stc.getData() != null && stc.getData().size() > 0) {
						sticker.getData().clear();
						sticker.getData().addAll(stc.getData());
					}
				}
			}
		}
	}

	public static Ring getRing() {
		synchronized (lock) {
			return ring;
		}
	}

	public static void loadRing() throws IOException {
		synchronized (lock) {
			// Same empty-guard and copy rule as loadItsCall.
			if (ring.getData().size() <= 0) {
				Ring r = (Ring) IOUtils.unSerialize(IOUtils.getFile(ring
						.getPath()));

				if (null == r) {
					throw new IOException("E000019:Ring");
				} else {
					if (r.getData() != null && r.getData().size() > 0) {
						ring.getData().clear();
						ring.getData().addAll(r.getData());
					}
				}
			}
		}
	}

	public static Notice getNotice() {
		synchronized (lock) {
			return notice;
		}
	}

	public static void loadNotice() throws IOException {
		synchronized (lock) {
			// Reads on every call, whatever the current contents. The data map and the settings
			// map are each replaced only when the stored one is non-empty, otherwise the in-memory
			// one is kept.
			Notice n = (Notice) IOUtils.unSerialize(IOUtils.getFile(notice
					.getPath()));
			if (null == n) {
				throw new IOException("E000020:Notice");
			} else {
				if (n.getDataMap() != null && n.getDataMap().size() > 0) {
					notice.getDataMap().clear();
					notice.getDataMap().putAll(n.getDataMap());
				}
				if (n.getSettings() != null && n.getSettings().size() > 0) {
					notice.getSettings().clear();
					notice.getSettings().putAll(n.getSettings());
				}
			}
		}
	}
}
