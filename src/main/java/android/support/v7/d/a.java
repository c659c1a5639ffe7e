/*
 * Holds fixed integer tables in two nested classes. b pairs int arrays with Name_xxx index
 * constants that each name one slot of the matching array. a_2 holds single named int values.
 * Nothing here computes anything: the values are only read where other code names them.
 */
package android.support.v7.d;

public final class a
{
  /**
   * Each array here has a family of index constants giving positions in it. FontFamily has six
   * slots indexed 0 to 5, FontFamilyFont has three indexed 0 to 2, and RecyclerView has eleven
   * indexed 0 to 10, with each index used exactly once.
   */
  public static final class b
  {
    public static final int[] FontFamily;
    /**
     * The index constants are not in declaration order. For example, FontFamily_fontProviderCerts
     * = 3 selects the fourth array entry, so reordering an array means renumbering its indices to
     * match.
     */
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 3;
    public static final int FontFamily_fontProviderFetchStrategy = 4;
    public static final int FontFamily_fontProviderFetchTimeout = 5;
    public static final int FontFamily_fontProviderPackage = 1;
    public static final int FontFamily_fontProviderQuery = 2;
    /**
     * Unlike the other two arrays, this one is filled in its declaration rather than in the static
     * block. Its order must match the fontStyle, font and fontWeight indices 0, 1 and 2.
     */
    public static final int[] FontFamilyFont = { 2130772200, 2130772201, 2130772202 };
    public static final int FontFamilyFont_font = 1;
    public static final int FontFamilyFont_fontStyle = 0;
    public static final int FontFamilyFont_fontWeight = 2;
    public static final int[] RecyclerView;
    /**
     * RecyclerView and its indices are blank finals. Each must be assigned exactly once in the
     * static initializer below, or the class does not compile.
     */
    public static final int RecyclerView_android_descendantFocusability;
    public static final int RecyclerView_android_orientation;
    public static final int RecyclerView_fastScrollEnabled;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable;
    public static final int RecyclerView_layoutManager;
    public static final int RecyclerView_reverseLayout;
    public static final int RecyclerView_spanCount;
    public static final int RecyclerView_stackFromEnd;
    
    /**
     * Runs once when b is first initialized, before any of its static fields can be read, so a
     * reader never sees these fields unassigned.
     */
    static
    {
      RecyclerView_android_descendantFocusability = 1;
      RecyclerView_android_orientation = 0;
      RecyclerView_fastScrollEnabled = 6;
      RecyclerView_fastScrollHorizontalThumbDrawable = 9;
      RecyclerView_fastScrollHorizontalTrackDrawable = 10;
      RecyclerView_fastScrollVerticalThumbDrawable = 7;
      RecyclerView_fastScrollVerticalTrackDrawable = 8;
      RecyclerView_layoutManager = 2;
      RecyclerView_reverseLayout = 4;
      RecyclerView_spanCount = 3;
      RecyclerView_stackFromEnd = 5;
      FontFamily = new int[] { 2130772194, 2130772195, 2130772196, 2130772197, 2130772198, 2130772199 };
      // Eleven entries, one for each RecyclerView_ index. For example, RecyclerView_spanCount = 3
      // reads the fourth entry and RecyclerView_fastScrollHorizontalTrackDrawable = 10 reads the
      // last.
      RecyclerView = new int[] { 16842948, 16842993, 2130772232, 2130772233, 2130772234, 2130772235, 2130772236, 2130772237, 2130772238, 2130772239, 2130772240 };
    }
  }
  
  /**
   * Plain named constants with no array or index. Those with an initializer are compile-time
   * constants, so javac copies their values into any code that reads them.
   */
  public static final class a_2
  {
    public static final int compat_button_inset_horizontal_material = 2131230808;
    public static final int compat_button_inset_vertical_material = 2131230809;
    public static final int compat_button_padding_horizontal_material = 2131230810;
    public static final int compat_button_padding_vertical_material = 2131230811;
    public static final int compat_control_corner_material = 2131230812;
    /**
     * These three are blank finals set in the static block. Unlike their neighbours they are not
     * compile-time constants, so they are read from this class at run time.
     */
    public static final int fastscroll_default_thickness;
    public static final int fastscroll_margin;
    public static final int fastscroll_minimum_range;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131230855;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131230856;
    public static final int item_touch_helper_swipe_escape_velocity = 2131230857;
    public static final int notification_action_icon_size = 2131230858;
    public static final int notification_action_text_size = 2131230859;
    public static final int notification_big_circle_margin = 2131230860;
    public static final int notification_content_margin_start = 2131230747;
    public static final int notification_large_icon_height = 2131230861;
    public static final int notification_large_icon_width = 2131230862;
    public static final int notification_main_column_padding_top = 2131230748;
    public static final int notification_media_narrow_margin = 2131230749;
    public static final int notification_right_icon_size = 2131230863;
    public static final int notification_right_side_padding_top = 2131230745;
    public static final int notification_small_icon_background_padding = 2131230864;
    public static final int notification_small_icon_size_as_large = 2131230865;
    public static final int notification_subtext_size = 2131230866;
    public static final int notification_top_pad = 2131230867;
    public static final int notification_top_pad_large_text = 2131230868;
    
    static
    {
      fastscroll_default_thickness = 2131230845;
      fastscroll_margin = 2131230846;
      fastscroll_minimum_range = 2131230847;
    }
  }
}
