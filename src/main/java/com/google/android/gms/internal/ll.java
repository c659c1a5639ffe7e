/*
 * Keeps pending mj entries. On a(payload), it posts one mi runnable per entry to the zzagz.a
 * handler and then empties the list, so each entry is served only once.
 */
package com.google.android.gms.internal;

import android.os.Handler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@zzzn
final class ll
{
  final List<mj> a = new LinkedList();
  
  final void a(mk payload)
  {
    Handler handler = zzagz.a;
    Iterator iterator = this.a.iterator();
    while (iterator.hasNext()) {
      handler.post(new mi(this, (mj)iterator.next(), payload));
    }
    this.a.clear();
  }
}
