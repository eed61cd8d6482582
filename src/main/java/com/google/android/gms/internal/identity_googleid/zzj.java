/*
 * An abstract read-only List whose lookups, equality, hashing, array copying and views all rest on
 * size() and get(i), which come from elsewhere. The index-based add, addAll, remove and set throw
 * UnsupportedOperationException. iterator(), listIterator() and zzd() all go through
 * listIterator(int), which hands back one shared static object when the list is empty. subList
 * returns this for a range that covers the whole list.
 */
package com.google.android.gms.internal.identity_googleid;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.RandomAccess;

public abstract class zzj extends zzf implements List, RandomAccess {
    public static final int zzd = 0;
    /**
     * One shared instance, returned by listIterator(int) for every empty list so that no new
     * iterator object is made.
     */
    private static final zzm zza_3 = new zzh(zzk.zza, 0);
    
    zzj() {
    }
    
    @Deprecated
    public final void add(final int n, final Object o) {
        throw new UnsupportedOperationException();
    }
    
    @Deprecated
    public final boolean addAll(final int n, final Collection collection) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Delegates to indexOf, so a null argument is never reported as contained.
     */
    public final boolean contains(final Object o) {
        return this.indexOf(o) >= 0;
    }
    
    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof List)) {
            return false;
        }
        final List list = (List)o;
        final int size = this.size();
        // Sizes are compared first. A RandomAccess list is then matched index by index, and any
        // other list by stepping both iterators together.
        if (size == list.size()) {
            if (list instanceof RandomAccess) {
                int i = 0;
                while (i < size) {
                    if (!Objects.equals(this.get(i), list.get(i))) {
                        return false;
                    }
                    ++i;
                }
                return true;
            }
            final Iterator iterator = this.iterator();
            final Iterator iterator2 = list.iterator();
            while (iterator.hasNext()) {
                if (!iterator2.hasNext()) {
                    return false;
                }
                if (!Objects.equals(iterator.next(), iterator2.next())) {
                    return false;
                }
            }
            // The lists also differ if the other iterator still has elements left.
            return !iterator2.hasNext();
        }
        return false;
    }
    
    @Override
    public final int hashCode() {
        final int size = this.size();
        int n = 1;
        // Standard List hash: elements whose hashes are 2 and 3 give (31*1+2)*31+3 = 1026.
        for (int i = 0; i < size; ++i) {
            n = 31 * n + this.get(i).hashCode();
        }
        return n;
    }
    
    public final int indexOf(final Object o) {
        // A null search value returns -1 without scanning any element.
        if (o != null) {
            int i = 0;
            final int size = this.size();
            while (i < size) {
                if (o.equals(this.get(i))) {
                    return i;
                }
                ++i;
            }
        }
        return -1;
    }
    
    public final Iterator iterator() {
        return this.listIterator(0);
    }
    
    public final int lastIndexOf(final Object o) {
        if (o != null) {
            for (int i = this.size() - 1; i >= 0; --i) {
                if (o.equals(this.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    public final ListIterator listIterator() {
        return this.listIterator(0);
    }
    
    @Deprecated
    public final Object remove(final int n) {
        throw new UnsupportedOperationException();
    }
    
    @Deprecated
    public final Object set(final int n, final Object o) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Copies each element into array starting at slot 0 and returns the count, so array must have
     * at least size() slots.
     */
    int zza(final Object[] array, int i) {
        final int size = this.size();
        for (int j = 0; j < size; ++j) {
            array[j] = this.get(j);
        }
        return size;
    }
    
    @Override
    public final zzl zzd() {
        return this.listIterator(0);
    }
    
    @Override
    public zzj subList(final int from, final int to) {
        zza.zzc(from, to, this.size());
        final int count = to - from;
        // For size 5, subList(0,5) returns this, subList(2,2) returns zzk.zza, and subList(1,4)
        // builds a zzi from this, 1 and 3.
        if (count == this.size()) {
            return this;
        }
        if (count == 0) {
            return zzk.zza;
        }
        return new zzi(this, from, count);
    }
    
    public final zzm listIterator(final int n) {
        zza.zzb(n, this.size(), "index");
        // Empty lists share zza_3 instead of getting a new zzh.
        if (this.isEmpty()) {
            return zzj.zza_3;
        }
        return new zzh(this, n);
    }
}
