/*
 * Drives a multi-step dialog that shares a finished game's report to a social network: it builds a
 * PDF and an HTML report on a worker thread, lets the user pick a group and write a message, then
 * hands off to a subclass to publish. onStart starts report preparation once, and the worker fills
 * pdfTmpFile and contentHtml while posting progress to the progress view. It then slides to the
 * group list, or, when steps 2 and 3 are hidden, straight to publishing. changeView moves between
 * the panels and advances the numbered step indicator in the bottom menu. Subclasses supply login,
 * user and group loading, logout and the publish action, and push results back through the
 * protected setters, which post their view changes to the UI thread.
 */
package ru.quatanex.lasertag.dialogs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import ru.quatanex.commonlib.Components.PullToRefreshListView;
import ru.quatanex.commonlib.system.Action;
import ru.quatanex.commonlib.system.FileHelper;
import ru.quatanex.commonlib.system.FontHelper;
import ru.quatanex.lasertag.R;
import ru.quatanex.lasertag.data.Game;

/**
 * Subclasses implement the five abstract hooks; the base class owns every panel, the step
 * indicator and the report files, and exposes them through protected getters and fields.
 */
public abstract class SocialWebShareDialog extends CustomDialog {

    private static final String LOG_TAG = SocialWebShareDialog.class.getSimpleName();

    /**
     * Assigned in show after super.show returns; onStart dismisses the dialog while this is still
     * null.
     */
    private Game game;
    /**
     * Filled by the worker thread from the game's HTML report; an empty result stops the flow on
     * the progress view.
     */
    private String contentHtml;
    /**
     * Temporary file that the worker thread writes the PDF report into; subclasses read it through
     * getPdfTmpFile when publishing.
     */
    private File pdfTmpFile;
    /**
     * Set at the start of runPrepareReports, so each dialog instance prepares its reports at most
     * once, however often onStart runs.
     */
    private boolean isReportsPreparationStarted = false;

    private View exitView;
    private ImageView avatarView;
    private TextView fullNameView;

    /**
     * Container of the step indicator: circles, step labels and connector lines whose ids carry
     * the step numbers, for example dialog_vk_share_menu_1_2.
     */
    private View bottomView;

    protected View okView;
    protected View progressView;
    private View groupsView;
    private View messageView;

    private ProgressBar progressBarView;
    private TextView progressValueView;
    private TextView progressMessageView;
    private PullToRefreshListView groupsListView;
    /**
     * Groups added by the subclass; the adapter shows them between two padding rows, so adapter
     * position p holds groupInfos index p - 1.
     */
    private ArrayList<GroupInfo> groupInfos = new ArrayList<>();
    /**
     * Null means no group is chosen; the value drives row transparency, the Next button state and
     * the touch lock on the list.
     */
    private GroupInfo selectedGroup;
    private BaseAdapter groupsAdapter;
    private Button groupsNextView;
    private Button messageNextView;
    private Button okFinishView;

    protected EditText messageEditTextView;

    /**
     * Half the height of the row last tapped, saved by the item click listener and read by the
     * list's touch listener to test whether a tap lands on the centred row.
     */
    private int selectedHalfHeight = 0;

    protected Game getGame() {
        return this.game;
    }

    /**
     * Besides storing the group, dims the groups Next button to 0.2 alpha and makes it unclickable
     * when group is null, so the user cannot continue without a choice.
     */
    protected void setSelectedGroup(GroupInfo group) {
        this.selectedGroup = group;
        this.groupsNextView.setAlpha(group == null ? 0.2f : 1f);
        this.groupsNextView.setClickable(group != null);
    }

    protected GroupInfo getSelectedGroup() {
        return this.selectedGroup;
    }

    public void show(Activity activity, Game game) {
        super.show(activity);
        this.game = game;
    }

    /**
     * Hides steps 2 and 3 together with their connector lines, then renumbers the steps that
     * remain; runPrepareReports later reads the same visibility to skip the group and message
     * panels.
     */
    public void skipSecondAndThirdStep(View rootView) {
        rootView.findViewById(R.id.dialog_vk_share_menu_1_2).setVisibility(View.GONE);
        rootView.findViewById(R.id.dialog_vk_share_menu_2).setVisibility(View.GONE);
        rootView.findViewById(R.id.dialog_vk_share_menu_2_3).setVisibility(View.GONE);
        rootView.findViewById(R.id.dialog_vk_share_menu_3).setVisibility(View.GONE);
        reindexSteps(rootView);
    }

    /**
     * Reads visibility through getDialog(), so the dialog view must exist; both steps must be
     * GONE, and hiding only one of them keeps the full flow.
     */
    private boolean isSecondAndThirdStepSkipped() {
        return getDialog().findViewById(R.id.dialog_vk_share_menu_2).getVisibility() == View.GONE &&
                getDialog().findViewById(R.id.dialog_vk_share_menu_3).getVisibility() == View.GONE;
    }

    /**
     * Numbers the visible steps in order, leaving step 1's label as it is. Traced with every step
     * visible, steps 2 to 5 read 2, 3, 4, 5; with steps 2 and 3 gone, steps 4 and 5 read 2 and 3.
     */
    private void reindexSteps(View rootView) {
        int num = 1;
        View dialog_step_2 = rootView.findViewById(R.id.dialog_vk_share_menu_2);
        TextView dialog_step_2_num = (TextView) rootView.findViewById(R.id.dialog_vk_share_menu_2_text);
        View dialog_step_3 = rootView.findViewById(R.id.dialog_vk_share_menu_3);
        TextView dialog_step_3_num = (TextView) rootView.findViewById(R.id.dialog_vk_share_menu_3_text);
        View dialog_step_4 = rootView.findViewById(R.id.dialog_vk_share_menu_4);
        TextView dialog_step_4_num = (TextView) rootView.findViewById(R.id.dialog_vk_share_menu_4_text);
        View dialog_step_5 = rootView.findViewById(R.id.dialog_vk_share_menu_5);
        TextView dialog_step_5_num = (TextView) rootView.findViewById(R.id.dialog_vk_share_menu_5_text);

        if (dialog_step_4.getVisibility() == View.VISIBLE) {
            dialog_step_5_num.setText("" + num++);
        }
        if (dialog_step_2.getVisibility() == View.VISIBLE) {
            dialog_step_2_num.setText("" + num++);
        }
        if (dialog_step_3.getVisibility() == View.VISIBLE) {
            dialog_step_3_num.setText("" + num++);
        }
        if (dialog_step_4.getVisibility() == View.VISIBLE) {
            dialog_step_4_num.setText("" + num++);
        }
        if (dialog_step_5.getVisibility() == View.VISIBLE) {
            dialog_step_5_num.setText("" + num++);
        }
    }

    @Override
    public void onBodyViewCreated(View rootView, Bundle dialogCreationBundle) {
        this.avatarView = (ImageView) rootView.findViewById(R.id.dialog_social_web_share_avatar);
        this.fullNameView = (TextView) rootView.findViewById(R.id.dialog_social_web_share_full_name);
        this.exitView = rootView.findViewById(R.id.dialog_social_web_share_exit);
        // Logs out before closing, so the next time the dialog opens isLoggedIn is false and
        // onStart dismisses it at once.
        this.exitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
                dismiss();
            }
        });
        this.bottomView = rootView.findViewById(R.id.dialog_social_web_share_menu);
        this.progressView = rootView.findViewById(R.id.dialog_social_web_share_progress);
        this.progressBarView = (ProgressBar) this.progressView.findViewById(R.id.dialog_social_web_share_progress_bar);
        this.progressValueView = (TextView) this.progressView.findViewById(R.id.dialog_social_web_share_progress_percentage);
        this.progressMessageView = (TextView) this.progressView.findViewById(R.id.dialog_social_web_share_progress_message);
        this.groupsView = rootView.findViewById(R.id.dialog_social_web_share_groups);
        this.groupsListView = (PullToRefreshListView) this.groupsView.findViewById(R.id.dialog_social_web_share_groups_list);
        this.groupsNextView = (Button) this.groupsView.findViewById(R.id.dialog_social_web_share_groups_next);
        // Goes from the group list to the message panel and marks step 2 done and step 3 running;
        // the button can only be clicked while a group is selected.
        this.groupsNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeView(groupsView, messageView, 3);
            }
        });
        this.groupsListView.setRefreshingMessage(getString(R.string.vk_share_dialog_refreshing));
        this.groupsListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clears the list before loading, so groups that no longer exist disappear and
                // reloaded ones are not duplicated.
                groupInfos.clear();
                loadGroupInformation(new CompletionHandler() {
                    @Override
                    public void complete() {
                        // complete may be called off the UI thread, so ending the refresh
                        // indicator is posted to the list view.
                        groupsListView.post(new Runnable() {
                            @Override
                            public void run() {
                                groupsListView.onRefreshComplete();
                            }
                        });
                        // After 300 ms, scrolls list position 2, the first group row after the
                        // refresh header and the top padding row, to the top of the list.
                        groupsListView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                groupsListView.smoothScrollToPositionFromTop(2, 0, 300);
                            }
                        }, 300);
                    }
                });
            }
        });
        this.groupsListView.setAdapter(groupsAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // Two extra rows, one padding row before the groups and one after; for example, 3
                // groups give a count of 5, and positions 1 to 3 map to groupInfos 0 to 2.
                return groupInfos.size() + 2;
            }

            @Override
            public GroupInfo getItem(int i) {
                return i == 0 || i == getCount() - 1 ? null : groupInfos.get(i - 1);
            }

            @Override
            public long getItemId(int i) {
                // Padding rows report id 0; group rows report their GroupInfo id.
                return i == 0 || i == getCount() - 1 ? 0 : groupInfos.get(i - 1).id;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (i == 0 || i == getCount() - 1) {
                    // Each padding row is half the list's current height, which lets the first and
                    // last groups scroll to the vertical centre where the selection sits.
                    View emptyView = new View(getActivity());
                    emptyView.setLayoutParams(new AbsListView.LayoutParams(
                            AbsListView.LayoutParams.FILL_PARENT,
                            viewGroup.getHeight() / 2));
                    // The "padding" tag tells the next branch not to reuse this view as a group
                    // row when the list recycles it.
                    emptyView.setTag("padding");
                    emptyView.setClickable(false);
                    return emptyView;
                }

                // Inflates a new group row when nothing can be recycled or the recycled view is a
                // padding row; otherwise it reuses the given row and only rebinds text and photo.
                if (view == null || (view.getTag() != null && view.getTag().equals("padding"))) {
                    LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                    view = layoutInflater.inflate(R.layout.row_vk_share_group, viewGroup, false);
                    FontHelper.applyFont(getActivity(), view, "fonts/roboto_light.ttf");
                }

                GroupInfo groupInfo = getItem(i);
                TextView labelView = (TextView) view.findViewById(R.id.row_vk_share_group_name);
                labelView.setText(groupInfo.name);

                // With no bitmap the photo view keeps whatever image it already shows.
                if (groupInfo.bitmap != null) {
                    ImageView imageView = (ImageView) view.findViewById(R.id.row_vk_share_group_photo);
                    imageView.setImageBitmap(groupInfo.bitmap);
                }

                // With no selection every row is fully opaque; with one, only the selected row
                // stays opaque and the others drop to 0.2.
                view.setAlpha(getSelectedGroup() == null || groupInfo == getSelectedGroup() ?
                        1f : 0.2f);

                return view;
            }
        });
        this.groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // List positions run one ahead of adapter positions here, so 1 and adapter count +
                // 1 are the two padding rows, which ignore clicks.
                if (position != 1 && position != groupsAdapter.getCount() + 1) {
                    setSelectedGroup((GroupInfo) groupsAdapter.getItem(position - 1));
                    // top is the vertical centre of the list's content area, and offset places the
                    // tapped row's centre on it; for example, height 1000 with no padding gives
                    // top 500, and a 100-pixel row gives offset 450.
                    int top = groupsListView.getPaddingTop() + (groupsListView.getHeight() -
                            groupsListView.getPaddingTop() - groupsListView.getPaddingBottom()) / 2;
                    selectedHalfHeight = view.getHeight() / 2;
                    final int offset = top - selectedHalfHeight;

                    // The scroll is posted so that it runs on a later pass of the UI thread, after
                    // this click handler returns.
                    groupsListView.post(new Runnable() {
                        @Override
                        public void run() {
                            groupsListView.smoothScrollToPositionFromTop(position, offset, 250);
                        }
                    });

                    // Redraws the rows so that the new transparency takes effect.
                    groupsAdapter.notifyDataSetChanged();
                }
            }
        });
        this.groupsListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While a group is selected, every touch is consumed, so the list neither scrolls
                // nor accepts clicks on other rows; with no selection it returns false and the
                // list handles the touch as usual.
                if (getSelectedGroup() != null) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        int top = view.getPaddingTop() + (view.getHeight() -
                                view.getPaddingTop() - view.getPaddingBottom()) / 2;
                        // A release inside the band of the centred row clears the selection; for
                        // example, with top 500 and a half height of 50, any Y from 450 to 550
                        // deselects.
                        if (motionEvent.getY() <= top + selectedHalfHeight &&
                                motionEvent.getY() >= top - selectedHalfHeight) {
                            setSelectedGroup(null);
                            groupsAdapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        this.messageView = rootView.findViewById(R.id.dialog_social_web_share_message);
        this.messageEditTextView = (EditText) this.messageView.findViewById(R.id.dialog_social_web_share_message_text);
        this.messageNextView = (Button) this.messageView.findViewById(R.id.dialog_social_web_share_message_next);
        this.messageNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel change is only posted, while onPublish runs at once on the UI thread
                // inside this click.
                changeView(messageView, progressView, 4);
                onPublish();
            }
        });

        this.okView = rootView.findViewById(R.id.dialog_social_web_share_ok);
        this.okFinishView = (Button) this.okView.findViewById(R.id.dialog_social_web_share_ok_finish);
        this.okFinishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Any touch on the dialog body hides the keyboard opened for the message field; returning
        // false leaves the touch unconsumed.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(messageEditTextView.getWindowToken(), 0);
                return false;
            }
        });

        this.fullNameView.setText("");
        // Re-applies the avatar image the layout already holds; the cast requires that image to be
        // a BitmapDrawable.
        setAvatar(((BitmapDrawable) this.avatarView.getDrawable()).getBitmap());

        // Called after the name is blanked; setFullName and setAvatar post to their views, so the
        // hook may call them from any thread.
        loadUserInformation();

        FontHelper.applyFont(getActivity(), rootView, "fonts/roboto_light.ttf");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Without a login, or without a game when the system rebuilt the dialog (e.g. after a
        // rotation), there is nothing to share, so the dialog closes before any report is
        // prepared. The reports are prepared on the first start only: a later start, e.g. back
        // from the background, keeps the step the user is on.
        if (isLoggedIn() && getGame() != null) {
            if (!isReportsPreparationStarted)
                runPrepareReports();
        } else {
            dismiss();
        }
    }

    protected File getPdfTmpFile() {
        return this.pdfTmpFile;
    }

    protected String getContentHtml() {
        return this.contentHtml;
    }

    /**
     * Posts the change to the name view, so callers do not have to be on the UI thread.
     */
    protected void setFullName(final String name) {
        Log.d(LOG_TAG, "Changing user full name");
        this.fullNameView.post(new Runnable() {
            @Override
            public void run() {
                fullNameView.setText(name);
                fullNameView.invalidate();
            }
        });
    }

    /**
     * Like setFullName, posts the change to the avatar view, so it can be called from any thread.
     */
    protected void setAvatar(final Bitmap bitmap) {
        Log.d(LOG_TAG, "Changing user avatar");
        this.avatarView.post(new Runnable() {
            @Override
            public void run() {
                avatarView.setImageBitmap(bitmap);
                avatarView.invalidate();
            }
        });
    }

    /**
     * Puts the group list into its refreshing state from any thread by posting to the list view.
     */
    protected void refreshGroupInfos() {
        this.groupsListView.post(new Runnable() {
            @Override
            public void run() {
                groupsListView.setRefreshState(PullToRefreshListView.REFRESHING, true, true);
            }
        });
    }

    /**
     * The list is changed at once on the caller's thread, while the adapter is told of the change
     * later on the UI thread.
     */
    protected void addGroupInfo(GroupInfo info) {
        Log.d(LOG_TAG, "Adding group info");
        this.groupInfos.add(info);
        notifyGroupInfoChanged();
    }

    protected void notifyGroupInfoChanged() {
        this.groupsListView.post(new Runnable() {
            @Override
            public void run() {
                groupsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Posted because callers include the worker thread in runPrepareReports. The current view
     * slides left by its own width and the next slides in from the right, both over 300 ms.
     * nextStep picks the indicator update: the previous step is shown done and step nextStep
     * running. Value 5 marks steps 4 and 5 done; values outside 2–5 change only the views.
     */
    protected void changeView(final View currentView, final View nextView, final int nextStep) {
        currentView.post(new Runnable() {
            @Override
            public void run() {
                /// animate current view
                AnimationSet animation1 = new AnimationSet(true);
                AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
                animation1.setInterpolator(interpolator);
                animation1.setDuration(300);
                animation1.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0f));
                animation1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // A translate animation does not move the view's layout, so without hiding
                        // it here the panel would reappear in place when the slide ends.
                        currentView.setVisibility(View.INVISIBLE);
                        currentView.setAlpha(1f);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                /// animate next view
                AnimationSet animation2 = new AnimationSet(true);
                interpolator = new AccelerateDecelerateInterpolator();
                animation2.setInterpolator(interpolator);
                animation2.setDuration(300);
                animation2.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f));
                animation2.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Made visible when its slide starts, since a panel shown before has been
                        // set INVISIBLE by a previous slide-out.
                        nextView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                // Both slides start together with the same duration and interpolator, so the two
                // panels move side by side.
                currentView.startAnimation(animation1);
                nextView.startAnimation(animation2);

                switch (nextStep) {
                    case 2:
                        bottomView.findViewById(R.id.dialog_vk_share_menu_1_circle).setBackgroundResource(R.drawable.circle_border_done);
                        bottomView.findViewById(R.id.dialog_vk_share_menu_1_2).setBackgroundColor(getActivity().getResources().getColor(R.color.vk_line_done));
                        ((TextView) bottomView.findViewById(R.id.dialog_vk_share_menu_1_text)).setTextColor(getActivity().getResources().getColor(R.color.vk_line_done));
                        bottomView.findViewById(R.id.dialog_vk_share_menu_2_circle).setBackgroundResource(R.drawable.circle_border_running);
                        ((TextView) bottomView.findViewById(R.id.dialog_vk_share_menu_2_text)).setTextColor(getActivity().getResources().getColor(R.color.vk_line_running));
                        break;
                    case 3:
                        bottomView.findViewById(R.id.dialog_vk_share_menu_2_circle).setBackgroundResource(R.drawable.circle_border_done);
                        bottomView.findViewById(R.id.dialog_vk_share_menu_2_3).setBackgroundColor(getActivity().getResources().getColor(R.color.vk_line_done));
                        ((TextView) bottomView.findViewById(R.id.dialog_vk_share_menu_2_text)).setTextColor(getActivity().getResources().getColor(R.color.vk_line_done));
                        bottomView.findViewById(R.id.dialog_vk_share_menu_3_circle).setBackgroundResource(R.drawable.circle_border_running);
                        ((TextView) bottomView.findViewById(R.id.dialog_vk_share_menu_3_text)).setTextColor(getActivity().getResources().getColor(R.color.vk_line_running));
                        break;
                    case 4:
                        bottomView.findViewById(R.id.dialog_vk_share_menu_3_circle).setBackgroundResource(R.drawable.circle_border_done);
                        bottomView.findViewById(R.id.dialog_vk_share_menu_3_4).setBackgroundColor(getActivity().getResources().getColor(R.color.vk_line_done));
                        ((TextView) bottomView.findViewById(R.id.dialog_vk_share_menu_3_text)).setTextColor(getActivity().getResources().getColor(R.color.vk_line_done));
                        bottomView.findViewById(R.id.dialog_vk_share_menu_4_circle).setBackgroundResource(R.drawable.circle_border_running);
                        ((TextView) bottomView.findViewById(R.id.dialog_vk_share_menu_4_text)).setTextColor(getActivity().getResources().getColor(R.color.vk_line_running));
                        break;
                    case 5:
                        bottomView.findViewById(R.id.dialog_vk_share_menu_4_circle).setBackgroundResource(R.drawable.circle_border_done);
                        bottomView.findViewById(R.id.dialog_vk_share_menu_4_5).setBackgroundColor(getActivity().getResources().getColor(R.color.vk_line_done));
                        ((TextView) bottomView.findViewById(R.id.dialog_vk_share_menu_4_text)).setTextColor(getActivity().getResources().getColor(R.color.vk_line_done));
                        bottomView.findViewById(R.id.dialog_vk_share_menu_5_circle).setBackgroundResource(R.drawable.circle_border_done);
                        ((TextView) bottomView.findViewById(R.id.dialog_vk_share_menu_5_text)).setTextColor(getActivity().getResources().getColor(R.color.vk_line_done));
                        break;
                }
            }
        });
    }

    private void runPrepareReports() {
        isReportsPreparationStarted = true;
        // Resets the bar to 0% before the progress panel is shown.
        updateProgressor(0);
        this.progressView.setVisibility(View.VISIBLE);
        // Taken while attached: the worker may outlive the dialog, e.g. when it is closed or the
        // screen rotates during preparation.
        final Context context = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {

                updateProgressor(0, context.getString(R.string.vk_share_dialog_prepare_pdf));
                pdfTmpFile = FileHelper.CreateTmpFile(context,
                        context.getString(R.string.vk_share_dialog_report_name),
                        context.getString(R.string.file_extention_pdf));

                // try-with-resources closes the file stream on both success and failure.
                try (OutputStream reportStream = new FileOutputStream(pdfTmpFile)) {
                    game.pdfPrintToFile(context, reportStream, new Action<Float>() {
                        @Override
                        public void doAction(Float progressPercentage) {
                            // PDF progress fills 0–45%; for example, half the PDF done gives 22.5,
                            // shown as 23%.
                            updateProgressor(45 * progressPercentage / 100, context.getString(R.string.vk_share_dialog_prepare_pdf));
                        }
                    });
                    reportStream.flush();
                } catch (IOException ioex) {
                    // Without the PDF there is nothing to publish: preparation ends here, with
                    // the failure shown in the progress view.
                    ioex.printStackTrace();
                    updateProgressor(0, context.getString(R.string.vk_share_dialog_publish_error));
                    return;
                }

                // Jumps to 50% once the PDF file is flushed and closed.
                updateProgressor(50);

                if (SocialWebShareDialog.this.isAdded()) {
                    // The HTML stage message is only posted while the dialog is still attached to
                    // its activity.
                    updateProgressor(50, context.getString(R.string.vk_share_dialog_prepare_html));
                }

                contentHtml = game.prepareHtmlReport(context, new Action<Float>() {
                    @Override
                    public void doAction(Float progressPercentage) {
                        // HTML progress fills 50–100%; for example, 40% of the HTML done shows as
                        // 70%.
                        updateProgressor(50 + 0.5f * progressPercentage);
                    }
                });

                // An empty HTML report ends preparation here. The dialog stays on the progress
                // view with no step change. A dialog closed meanwhile has no steps left to change.
                if (contentHtml.isEmpty() || !SocialWebShareDialog.this.isAdded()) return;

                if (isSecondAndThirdStepSkipped()) {
                    // Passing the progress view as both current and next keeps it on screen while
                    // the step indicator advances to step 4. Step 1 is marked done by hand here,
                    // on the UI thread like changeView, because the case 2 branch never runs on
                    // this path.
                    changeView(progressView, progressView, 4);
                    bottomView.post(new Runnable() {
                        @Override
                        public void run() {
                            bottomView.findViewById(R.id.dialog_vk_share_menu_1_circle).setBackgroundResource(R.drawable.circle_border_done);
                            ((TextView) bottomView.findViewById(R.id.dialog_vk_share_menu_1_text)).setTextColor(context.getResources().getColor(R.color.vk_line_done));
                        }
                    });
                    // On this path onPublish runs on the worker thread, unlike the message button
                    // path, where it runs on the UI thread.
                    onPublish();
                } else
                    changeView(progressView, groupsView, 2);
            }
        }).start();
    }

    protected void updateProgressor(float progressPercentage, final String message) {
        // Safe to call from the worker thread: it returns without effect once the activity is
        // gone, and otherwise posts the update to the progress bar.
        if (this.getActivity() == null) return; // can't invalidate after activity killed

        final float value = progressPercentage;
        this.progressBarView.post(new Runnable() {
            @Override
            public void run() {
                // Bar and text use the same rounded value, so 22.5 shows as 23 on both; a null
                // message leaves the last message in place.
                progressBarView.setProgress(Math.round(value));
                progressValueView.setText(String.format("%d%%", Math.round(value)));
                progressValueView.invalidate();
                if (message != null) {
                    progressMessageView.setText(message);
                    progressMessageView.invalidate();
                }
            }
        });
    }

    /**
     * Updates the percentage only and keeps the current message.
     */
    protected void updateProgressor(float progressPercentage) {
        updateProgressor(progressPercentage, null);
    }

    /**
     * Checked in onStart; false closes the dialog before any report is prepared.
     */
    protected abstract boolean isLoggedIn();

    /**
     * Called once, at the end of onBodyViewCreated, after the name view is blanked.
     */
    protected abstract void loadUserInformation();

    /**
     * Called by the exit button right before the dialog is dismissed.
     */
    protected abstract void logout();

    /**
     * Called on pull-to-refresh after groupInfos is cleared; groups go in through addGroupInfo,
     * and completionHandler must be called to end the refresh indicator.
     */
    protected abstract void loadGroupInformation(final CompletionHandler completionHandler);

    /**
     * Final step; the PDF, the HTML, the selected group and the message field are reachable
     * through the protected getters and fields.
     */
    protected abstract void onPublish();

    @Override
    public int getBodyViewResource(Bundle dialogCreationBundle) {
        return R.layout.dialog_social_web_share;
    }

    @Override
    public boolean getCanceledOnTouchOutside() {
        // Touches outside the dialog do not close it, so a report in progress is not abandoned by
        // a stray tap.
        return false;
    }

    protected interface CompletionHandler {
        /**
         * Called by loadGroupInformation implementations when loading ends; the base class then
         * stops the refresh indicator and scrolls the list.
         */
        void complete();
    }

    /**
     * Filled by subclasses; id becomes the adapter item id, name the row label and bitmap the
     * optional row photo.
     */
    protected class GroupInfo {
        public long id;
        public String name;
        public Bitmap bitmap;
        public String accessToken;
    }
}
