/*
 * Stand-in for D8's record desugaring helper com.android.tools.r8.RecordTag (not the real one).
 * D8 rewrites each record class to extend this marker; the project's hand-desugared value classes
 * (ContactCache.Entry, ContactSwitchBar.Dismissed/Chat, AppList.QuickEntry) extend it and define
 * equals, hashCode and toString themselves, so it carries no members.
 */
package com.android.tools.r8;

public abstract class RecordTag {
}
