/*
 * Exposes three view-tag resource ids from the generated R class as public constants in one
 * abstract holder.
 */
package app.viewtags;

import com.dordatia.R;

@SuppressWarnings({"unused", "RedundantSuppression"})
public abstract class ViewTags {
    public static final int fragment_container_view_tag = R.id.fragment_container_view_tag;
    public static final int special_effects_controller_view_tag = R.id.special_effects_controller_view_tag;
    public static final int visible_removing_fragment_view_tag = R.id.visible_removing_fragment_view_tag;
}
