/*
 * Describes how a data write should be followed up: a transaction method value from RwProvider,
 * plus flags for notifying content observers and for requesting a sync. Four shared instances
 * cover the four notify/sync combinations; each is created on first request and then reused, and
 * other settings go through builder(). The static notify, sync and notifyAndSync helpers carry out
 * those follow-ups directly through the running application object.
 */
package com.talmeza.android.model;

import android.net.Uri;

import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwProvider;

public class RwTxn {
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Both flags off. Like the other three shared getters, txn stays at the builder default,
   * Uncommitted.
   */
  public static RwTxn getTxnDbOnly() {
    if (_dbOnly == null) {
      _dbOnly = builder().sync(false).notify(false).build();
    }
    return _dbOnly;
  }

  public static RwTxn getTxnNotifyAndSync() {
    if (_notifyAndSync == null) {
      _notifyAndSync = builder().sync(true).notify(true).build();
    }
    return _notifyAndSync;
  }

  public static RwTxn getTxnNotifyOnly() {
    if (_notifyOnly == null) {
      _notifyOnly = builder().sync(false).notify(true).build();
    }
    return _notifyOnly;
  }

  public static RwTxn getTxnSyncOnly() {
    if (_syncOnly == null) {
      _syncOnly = builder().sync(true).notify(false).build();
    }
    return _syncOnly;
  }

  /**
   * A null uri is ignored. Passing null as the observer excludes none, so every observer
   * registered for the uri is told of the change.
   */
  public static void notify(Uri uri) {
    if (uri != null) {
      RwApp.current.getContentResolver().notifyChange(uri, null);
    }
  }

  public static void notifyAndSync(Uri uri) {
    notify(uri);
    sync();
  }

  /**
   * Does nothing when RwApp.current is null; otherwise asks the app for a sync with true and a
   * callback that ignores both results.
   */
  public static void sync() {
    RwApp app = RwApp.current;
    if (app != null) {
      app.syncRequest(true, (found, imported) -> {});
    }
  }

  private static RwTxn _dbOnly;
  private static RwTxn _notifyAndSync;
  private static RwTxn _notifyOnly;
  private static RwTxn _syncOnly;

  public final RwProvider.HttpMethod txn;
  public final boolean withNotify;
  public final boolean withSync;

  private RwTxn(Builder builder) {
    this.txn = builder.txn;
    this.withSync = builder.withSync;
    this.withNotify = builder.withNotify;
  }

  public static class Builder {
    private RwProvider.HttpMethod txn;
    private boolean withSync;
    private boolean withNotify;

    /**
     * With these defaults, builder().build() has the same settings as getTxnNotifyAndSync, but is
     * a new instance each time.
     */
    public Builder() {
      txn = RwProvider.HttpMethod.Uncommitted;
      withSync = true;
      withNotify = true;
    }

    public RwTxn build() {
      return new RwTxn(this);
    }

    public Builder notify(boolean notify) {
      withNotify = notify;
      return this;
    }

    public Builder sync(boolean sync) {
      withSync = sync;
      return this;
    }

    public Builder txn(RwProvider.HttpMethod txn) {
      this.txn = txn;
      return this;
    }
  }
}
