/*
 * Lists the three sort orders a caller can request. fromName matches a string against each
 * constant's exact, case-sensitive name and returns null when none matches, null input included.
 * The static fromName on the enum forwards to the companion.
 */
package app.timeline;

import kotlin.jvm.internal.Intrinsics;

public enum SortOrder {
   Date,
   Title,
   DateAdded;

   public static final SortOrder.Companion Companion = new SortOrder.Companion();
   /** Kotlin callers reach the companion through this name (Bookmarks). */
   public static final SortOrder.Companion companion = Companion;

   public static SortOrder fromName(String str) { return Companion.fromName(str); }

   public static final class Companion {
      private Companion() {
      }

      public final SortOrder fromName(String str) {
         for(SortOrder order : SortOrder.values()) {
            if(Intrinsics.areEqual(order.toString(), str)) {
               return order;
            }
         }

         return null;
      }
   }
}
