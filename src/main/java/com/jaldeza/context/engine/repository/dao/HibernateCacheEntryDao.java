/*
 * Stores Java-serialized objects as cache entries keyed by their runtime class name and checks
 * whether a stored entry is still fresh against the audit table. storeInCache serializes an object
 * and replaces every earlier entry for the same class. findLatestFreshByClass returns the newest
 * entry unless an audit has been recorded after it, in which case the caller gets null and must
 * rebuild the value.
 */
package com.jaldeza.context.engine.repository.dao;

import com.jaldeza.context.engine.repository.domain.Audit;
import com.jaldeza.context.engine.repository.domain.CacheEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cache dao.
 */
public class HibernateCacheEntryDao extends GenericHibernateContextRepositoryDao<CacheEntry, Long> implements CacheEntryDao {

    @Autowired
    private AuditDao auditDao;

    @Override
    public void replace(CacheEntry cacheEntry) {
        // Earlier entries are gathered before the save, so the new entry is never in the delete
        // list.
        List<CacheEntry> list = findByClassName(cacheEntry.getClassName());
        save(cacheEntry);
        for (CacheEntry cacheEntryToDelete : list) {
            delete(cacheEntryToDelete);
        }
    }

    @Override
    public void storeInCache(Object obj) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        // The object graph must be Serializable, otherwise writeObject throws
        // NotSerializableException, an IOException.
        objectOutputStream.writeObject(obj);
        // The key is the runtime class, so an instance of a subclass is stored under the subclass
        // name and won't be found by a lookup on its parent type.
        replace(new CacheEntry(obj.getClass().getName(), byteArrayOutputStream.toByteArray()));
    }

    @Override
    public CacheEntry findLatestByClass(Class<?> aClass) {
        return findLatestByClassName(aClass.getName());
    }

    @Override
    public <T> T findLatestFreshByClass(Class<T> tClass) throws IOException {
        CacheEntry cacheEntry = findLatestByClass(tClass);
        if (cacheEntry == null) {
            return null;
        }
        Audit latestAudit = auditDao.findLatest();
        // An audit newer than the entry marks it stale, e.g. an entry dated 1000 ms with the
        // latest audit at 2000 ms returns null; equal times count as fresh, and with no audits the
        // entry is always used.
        if (latestAudit != null && latestAudit.getDate().getTime() > cacheEntry.getDate().getTime()) {
            return null;
        }
        return cacheEntry.toObject(tClass);
    }

    @Override
    public List<CacheEntry> findByClassName(String className) {
        // Ordered newest first, so the first row is the latest entry for the class.
        return getCurrentSession()
                .createQuery("from CacheEntry where className = :className order by date desc")
                .setParameter("className", className)
                .list();
    }

    @Override
    public CacheEntry findLatestByClassName(String className) {
        List<CacheEntry> list = findByClassName(className);
        return list.isEmpty() ? null : list.get(0);
    }

}
