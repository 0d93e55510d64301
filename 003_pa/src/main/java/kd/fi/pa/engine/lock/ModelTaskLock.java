/*
 * Wraps one or more DLock distributed locks for a model task. A factory method chooses the lock
 * type and init builds the lock map. tryLock acquires the locks, then checks the global lock table
 * for a lock of the other kind, and releases everything it holds if that check or any acquisition
 * fails. existsLock only inspects the table, and unlock releases every lock in the map.
 */
package kd.fi.pa.engine.lock;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.helper.SystemParamHelper;

/**
 * 模型任务锁:输入期间且组织数不超过阈值时按组织+期间加锁,否则锁整个模型;
 * 模型锁与组织期间锁互斥
 */

public final class ModelTaskLock {

	private static final Log logger = LogFactory.getLog(ModelTaskLock.class);

	private Long modelId;

	private Long[] orgIds;

	private Long periodId;

	/**
	 * Keyed by lock key: one entry for the model key, or one per distinct org for org-period
	 * locks; filled once by init.
	 */
	private final Map<String, DLock> dLockMap = new HashMap<>(16);

	private ModelLockType lockType = ModelLockType.MODEL;

	private String keyDesc;

	private ModelTaskLock() {
	}

	public static ModelTaskLock create(Long modelId, String keyDesc) {
		// Every lock key is built from the model id, so a null or zero id is rejected before
		// anything is created.
		if (modelId == null || modelId == 0) {
			throw new KDBizException("DLock params is invalid");
		}
		ModelTaskLock lock = new ModelTaskLock();
		lock.modelId = modelId;
		lock.lockType = ModelLockType.MODEL;
		lock.keyDesc = keyDesc;
		lock.init();
		return lock;
	}

	public static ModelTaskLock create(Long modelId, Long[] orgIds, Long periodId, String keyDesc) {
		if (modelId == null || modelId == 0) {
			throw new KDBizException("DLock params is invalid");
		}
		ModelTaskLock lock = new ModelTaskLock();
		lock.modelId = modelId;
		lock.orgIds = orgIds;
		lock.periodId = periodId;
		int orgCountThreshold = SystemParamHelper.getModelLockOrgThreshold();
		// Example: with a threshold of 5, three org ids and period 42 give ORG_PERIOD, while six
		// org ids, a null array or period 0 give MODEL. An empty orgIds array also passes this
		// test, so it yields ORG_PERIOD with no locks, and tryLock then only checks for a model
		// lock.
		if (orgIds != null && orgIds.length <= orgCountThreshold && periodId != null && periodId != 0) {
			lock.lockType = ModelLockType.ORG_PERIOD;
		} else {
			// 未输入组织或期间,或组织数超过阈值时锁整个模型
			lock.lockType = ModelLockType.MODEL;
		}
		lock.keyDesc = keyDesc;
		lock.init();
		return lock;
	}

	private void init() {
		// 按组织期间加锁时每个组织一把锁;否则锁整个模型
		if (ModelLockType.ORG_PERIOD == lockType) {
			Map<Long, String> lockKeyMap = getOrgPeriodLockKey();
			for (String lockKey : lockKeyMap.values()) {
				// Duplicate org ids give the same key, so they share one lock; keyDesc falls back
				// to the key itself when empty.
				dLockMap.put(lockKey, DLock.create(lockKey, StringUtils.isEmpty(keyDesc) ? lockKey : keyDesc));
			}
		} else if (ModelLockType.MODEL == lockType) {
			String lockKey = getModelLockKey();
			dLockMap.put(lockKey, DLock.create(lockKey, StringUtils.isEmpty(keyDesc) ? lockKey : keyDesc));
		}
	}

	/**
	 * 尝试去获取锁
	 */
	public boolean tryLock(long timeoutMillis) {

		if (ModelLockType.ORG_PERIOD == lockType) {
			boolean success = true;
			long start = System.currentTimeMillis();
			try {
				for (Map.Entry<String, DLock> entry : dLockMap.entrySet()) {
					// All org locks share one deadline: each try gets only the time left of
					// timeoutMillis. For example, with 1000 ms, a first lock that takes 300 ms
					// leaves about 700 ms for the next. Once the time is spent, doLock fails
					// without trying.
					if (!doLock(entry.getValue(), start + timeoutMillis - System.currentTimeMillis())) {
						success = false;
						break;
					}
				}
				// The model key is checked only after all org locks are held; if it is present,
				// the finally block releases them.
				if (success && existsModelLock()) {
					success = false;
				}
				return success;

			} finally {
				if (!success) {
					unlock();
				}
			}
		}
		if (ModelLockType.MODEL == lockType) {
			boolean success = false;
			String modelLockKey = getModelLockKey();
			try {
				if (doLock(dLockMap.get(modelLockKey), timeoutMillis)) {
					// Holding the model lock is not enough: any key that starts with the model key
					// plus an underscore means an org-period lock exists, and the attempt fails.
					if (!existsOrgPeriodLock()) {
						success = true;
					}
				}
			} finally {
				if (!success) {
					unlock();
				}
			}
			return success;
		}
		return false;
	}

	/**
	 * Returns false without calling tryLock when the lock is null or no time remains.
	 */
	private boolean doLock(DLock lock, long remain) {
		if (lock != null) {
			if (remain > 0) {
				if (lock.tryLock(remain)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean existsLock() {
		return existsLock(null);
	}

	/**
	 * 查询已存在的锁
	 */
	public boolean existsLock(List<Long> lockedOrgIds) {
		// Checks the model key first and returns before filling lockedOrgIds if it is found. It
		// then checks this lock's own org-period keys, collecting the matching org ids. For a
		// MODEL lock it finally checks for any org-period key of the model.
		Set<String> allLockKeySet = DLock.getAllLockInfo().keySet();
		String modelLockKey = getModelLockKey();
		if (allLockKeySet.contains(modelLockKey)) {
			return true;
		}
		boolean anyOrgLocked = false;
		Map<Long, String> lockKeyMap = getOrgPeriodLockKey();
		for (Map.Entry<Long, String> entrySet : lockKeyMap.entrySet()) {
			if (allLockKeySet.contains(entrySet.getValue())) {
				anyOrgLocked = true;
				if (lockedOrgIds != null) {
					lockedOrgIds.add(entrySet.getKey());
				}
			}
		}
		if (anyOrgLocked) {
			return true;
		}
		if (ModelLockType.MODEL == lockType && existsOrgPeriodLock()) {
			return true;
		}
		return false;
	}

	private String getModelLockKey() {
		// Example: model 1001 gives fi/pa/m/1001 and an org-period key such as fi/pa/m/1001_7_42,
		// so the prefix fi/pa/m/1001_ matches only org-period keys of this model.
		return String.format("fi/pa/m/%s", modelId);
	}

	private Map<Long, String> getOrgPeriodLockKey() {
		if (ModelLockType.ORG_PERIOD != lockType) {
			// Empty for MODEL locks, so existsLock skips its per-org loop.
			return new HashMap<>(0);
		}
		// Keeps orgIds order for lockedOrgIds in existsLock; dLockMap is a HashMap, so acquisition
		// order does not follow it.
		Map<Long, String> lockKeyMap = new LinkedHashMap<>(16);
		for (Long orgId : orgIds) {
			lockKeyMap.put(orgId, String.format("fi/pa/m/%s_%s_%s", modelId, orgId, periodId));
		}
		return lockKeyMap;
	}

	private boolean existsModelLock() {
		Set<String> allLockKeySet = DLock.getAllLockInfo().keySet();
		String modelLockKey = getModelLockKey();
		for (String lockKey : allLockKeySet) {
			if (lockKey.equals(modelLockKey)) {
				return true;
			}
		}
		return false;
	}

	private boolean existsOrgPeriodLock() {
		Set<String> allLockKeySet = DLock.getAllLockInfo().keySet();
		String prefixKey = getModelLockKey() + "_";
		for (String lockKey : allLockKeySet) {
			if (lockKey.startsWith(prefixKey)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 释放锁
	 */
	public void unlock() {
		// A failure on one lock is logged and skipped, so the remaining locks are still released.
		for (DLock lock : dLockMap.values()) {
			if (lock == null) {
				continue;
			}
			try {
				lock.unlock();
			} catch (Exception e) { // NOSONAR
				logger.error("DLock unlock error", e);
			}
		}
	}

	/**
	 * Returns the field itself, so changes by a caller affect the locks that unlock releases.
	 */
	public Map<String, DLock> getdLockMap() {
		return dLockMap;
	}
}
