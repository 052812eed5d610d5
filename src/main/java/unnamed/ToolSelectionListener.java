/*
 * Maps the checked drawing-tool radio to an action on the bottom bar and logs which tool was
 * picked. Four radios are recognized. The sharing radio shows the workspace, the snapshot and
 * snapshot-gallery radios select the workspace page with black and red pen colors, and the
 * live-mode radio hides the workspace.
 */
package unnamed;

import android.util.Pair;
import android.widget.RadioGroup;

import com.norletor.kapp.R;
import com.norletor.kapp.liveboard.BottomBarLayout;

/**
 * Apply the selected tool and log the selection.
 */
public final class ToolSelectionListener implements RadioGroup.OnCheckedChangeListener {

    final BottomBarLayout layout;

    public ToolSelectionListener(final BottomBarLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onCheckedChanged(final RadioGroup group, final int checkedId) {
        // Zero is never a valid resource id, so it marks an unrecognized checkedId. RadioGroup
        // reports -1 when its check is cleared, as LiveModeClickListener does, and that case logs
        // nothing.
        int tool = 0;
        if (checkedId == BottomBarLayout.getSharingRadio(layout).getId()) {
            BottomBarLayout.showWorkspace(layout);
            tool = R.string.label_tool_pan_view;
        } else if (checkedId == BottomBarLayout.getSnapshotRadio(layout).getId()) {
            BottomBarLayout.selectWorkspacePage(layout, layout.getResources().getColor(R.color.kapp2_pen_black));
            tool = R.string.label_tool_black_ink;
        } else if (checkedId == BottomBarLayout.getSnapshotGalleryRadio(layout).getId()) {
            BottomBarLayout.selectWorkspacePage(layout, layout.getResources().getColor(R.color.kapp2_pen_red));
            tool = R.string.label_tool_red_ink;
        } else if (checkedId == BottomBarLayout.getLiveModeRadio(layout).getId()) {
            BottomBarLayout.hideWorkspace(layout);
            tool = R.string.label_tool_eraser;
        }
        if (tool != 0) {
            // The event carries one pair: the tool-type label id and the tool's localized name.
            AnalyticsEventLogger.trackEventWithData(layout.getContext(),
                    R.string.action_draw_mode_tool_selected,
                    new Pair[]{Pair.create(R.string.label_tool_type, layout.getContext().getString(tool))});
        }
    }

}
