/*
 * Extends Check with a screen that shows one HistoryEvent at a time, looked up in the local
 * DbHelper by the inherited filter and search mode. onCreate starts a cloud fetch in the
 * background and reloads the item on the UI thread when the fetch returns. The save button stores
 * the current item locally and uploads it, and a RefreshCallback reloads the item once the upload
 * reports back. The current item is state shared through the inherited getters and setters, and
 * every path that changes data ends in loadItem, which redraws it.
 */
package com.selnevik.historytimeline;

import app.prefs.AppUtils;
import app.prefs.DbHelper;

import app.timeline.HistoryEvent;

import timeline.cloud.CloudHistorySync;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function0;

public final class CheckUser extends Check {
    /**
     * Sets the current item's checked value to the search mode, saves it locally, then starts the
     * async upload; with no current item nothing happens. Each later step reads getCurrentItem
     * again instead of reusing the local, and asserts it is non-null.
     */
    private static final void onSaveClick(CheckUser checkUser, View view) {
        Intrinsics.checkNotNullParameter(checkUser, "this$0");
        HistoryEvent currentItem = checkUser.getCurrentItem();
        if (currentItem == null) return;
        currentItem.setChecked(checkUser.getSearchMode());
        DbHelper dbHelper = checkUser.getDbHelper();
        if (dbHelper != null) {
            HistoryEvent currentItem2 = checkUser.getCurrentItem();
            Intrinsics.checkNotNull(currentItem2);
            dbHelper.saveItem(currentItem2);
        }
        CloudHistorySync syncManager = checkUser.getSyncManager();
        if (syncManager != null) {
            HistoryEvent currentItem3 = checkUser.getCurrentItem();
            Intrinsics.checkNotNull(currentItem3);
            // The callback runs loadItem on the UI thread once the upload calls back, so the
            // screen shows the item as stored after the upload.
            syncManager.uploadItemAsync(currentItem3, true, new RefreshCallback(checkUser));
        }
    }

    /**
     * Opens the Create activity; attachClickListeners relabels the edit button as Add to match
     * this handler.
     */
    private static final void onAddClick(CheckUser checkUser, View view) {
        Intrinsics.checkNotNullParameter(checkUser, "this$0");
        Intent intent = new Intent(checkUser, Create.class);
        checkUser.startActivity(intent);
    }

    private static final void onLoadClick(CheckUser checkUser, View view) {
        Intrinsics.checkNotNullParameter(checkUser, "this$0");
        checkUser.loadItem();
    }

    private static final void onLinkClick(CheckUser checkUser, View view) {
        Intrinsics.checkNotNullParameter(checkUser, "this$0");
        checkUser.openLink();
    }

    /**
     * Replaces the current item with the DbHelper match for the filter and search mode, or with
     * null when there is no DbHelper, and always rebinds the views, so a null result is shown too.
     */
    @Override
    public void loadItem() {
        HistoryEvent historyEvent;
        DbHelper dbHelper = getDbHelper();
        if (dbHelper != null) {
            historyEvent = dbHelper.findItem(getFilter(), getSearchMode());
        } else {
            historyEvent = null;
        }
        setCurrentItem(historyEvent);
        bindItemViews();
    }

    @Override
    public void attachClickListeners() {
        View saveButton = getSaveButton();
        if (saveButton != null) {
            saveButton.setOnClickListener(view -> onSaveClick(this, view));
        }
        View editButton = getEditButton();
        if (editButton != null) {
            editButton.setOnClickListener(view -> onAddClick(this, view));
        }
        // The same edit button is fetched again as a TextView so its label can be set to Add.
        TextView editButton2 = getEditButton();
        if (editButton2 != null) {
            editButton2.setText("Add");
        }
        View refreshButton = getRefreshButton();
        if (refreshButton != null) {
            refreshButton.setOnClickListener(view -> onLoadClick(this, view));
        }
        View linkButton = getLinkButton();
        if (linkButton != null) {
            linkButton.setOnClickListener(view -> onLinkClick(this, view));
        }
    }

    /**
     * Shows the total item count and the count for the current search mode, for example "42 / 7"
     * for 42 items of which 7 match the mode. With no DbHelper, num is null and checkNotNull
     * throws before the view is touched.
     */
    @Override
    public void updateCountView() {
        Integer num;
        Integer modeCount;
        DbHelper dbHelper = getDbHelper();
        if (dbHelper != null) {
            num = dbHelper.getItemCount();
        } else {
            num = null;
        }
        DbHelper dbHelper2 = getDbHelper();
        if (dbHelper2 != null) {
            modeCount = Integer.valueOf(dbHelper2.getItemCountFor(getSearchMode()));
        } else {
            modeCount = null;
        }
        Intrinsics.checkNotNull(num);
        String pageCountText = "" + Integer.toString(num.intValue()) + " / " + modeCount;
        TextView pageCountView = getPageCountView();
        if (pageCountView != null) {
            pageCountView.setText(pageCountText);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Background task that runs one cloud fetch and then posts loadItem to the UI thread. The
        // reload is posted even when there is no sync manager, so the view is still refreshed from
        // local data.
        final class FetchItemsTask extends Lambda implements Function0 {
            private static final void reload(CheckUser checkUser) {
                Intrinsics.checkNotNullParameter(checkUser, "this$0");
                checkUser.loadItem();
            }

            @Override
            public Object invoke() {
                fetchItems();
                return Unit.INSTANCE;
            }

            public final void fetchItems() {
                AppUtils.INSTANCE.logDebug("START FETCH ITEMS");
                CloudHistorySync syncManager = CheckUser.this.getSyncManager();
                if (syncManager != null) {
                    syncManager.fetchItems(1L, "", 10000, true, true, false);
                }
                CheckUser checkUser = CheckUser.this;
                checkUser.runOnUiThread(() -> reload(checkUser));
            }

            FetchItemsTask() {
                super(0);
            }
        }
        AppUtils.INSTANCE.runInBackground(new FetchItemsTask());
    }
}
