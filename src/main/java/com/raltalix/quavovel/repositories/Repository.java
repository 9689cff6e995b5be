/*
 * In-memory list of T that can be persisted under the key from getName through SerializationUtil.
 * The list is created lazily; load replaces it from storage, save writes it, and clear wipes both.
 * Subclasses fix the type, may change getName to split storage, and may override findItem, which
 * here always returns null.
 */
package com.raltalix.quavovel.repositories;

import com.raltalix.quavovel.SerializationUtil;
import com.raltalix.quavovel.utils.ClassUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class Repository<T>
{
    private Class<T> type;
    private List<T> data;

    public Repository(Class<T> type)
    {
        this.type = type;
    }

    /**
     * Storage key: the class's simple name unless a subclass changes it.
     */
    protected String getName()
    {
        return type.getSimpleName();
    }

    public List<T> getData()
    {
        if (data == null)
            data = new ArrayList<T>();

        return data;
    }

    /**
     * Stores the given reference, so later changes to that list are seen by the repository.
     */
    public void setData(List<T> data)
    {
        this.data = data;
    }

    public T getFirstOrDefault()
    {
        return !getData().isEmpty() ? getData().get(0) : null;
    }

    public void addItem(T item)
    {
        getData().add(item);
    }

    public void removeItem(T item)
    {
        getData().remove(item);
    }

    public T findItem(Object id)
    {
        return null;
    }

    /**
     * Query by example: returns each stored item whose field values all match the probe's. A field
     * whose read throws is skipped and does not affect the result.
     */
    public List<T> find(T item)
    {
        List<T> result = new ArrayList<>();

        List<Field> fields = ClassUtils.getFields(item.getClass());

        for (T stored : getData())
        {
            boolean match = true;

            // stop at the first field whose value differs (by reference)
            for (Field f : fields)
            {
                boolean prevAccessible = f.isAccessible();

                try
                {
                    f.setAccessible(true);

                    // The compound assignment records the mismatch before the break leaves the
                    // field loop.
                    if (!(match &= f.get(item) == f.get(stored)))
                        break;
                }
                catch (Exception e)
                {
                    //Ignore
                }
                finally
                {
                    f.setAccessible(prevAccessible);
                }
            }

            if (match)
                result.add(stored);
        }

        return result;
    }

    public boolean isEmpty()
    {
        return getData().isEmpty();
    }

    public int getSize()
    {
        return getData().size();
    }

    public void clear()
    {
        // Storage is deleted before the list is emptied, so both end up empty.
        SerializationUtil.instance().delete(getName());
        getData().clear();
    }

    public List<T> load()
    {
        try
        {
            // A missing entry (null) or any read or cast failure yields an empty list instead of
            // an exception.
            Object o = SerializationUtil.instance().load(getName());

            if (o != null)
                data = (List<T>)o;
            else
                data = new ArrayList<>();
        }
        catch (Exception ex)
        {
            data = new ArrayList<>();
        }

        return data;
    }

    public void save()
    {
        // An empty list is not written, so anything stored earlier under this name stays until
        // clear deletes it.
        if (!getData().isEmpty())
            SerializationUtil.instance().save(getName(), getData());
    }
}
