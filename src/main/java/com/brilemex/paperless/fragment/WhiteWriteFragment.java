/*
 * Hosts a whiteboard editor that keeps the saved boards for one meeting and user and lets the user
 * open, draw on, save or discard a single WhiteBoardView inside a frame. onCreate loads the boards
 * into a list, and onCreateView hands that same list to a RecyclerView adapter shown in a panel
 * that can be toggled. EventBus handlers run on the main thread and insert, delete or reopen
 * boards by name, keeping the database, the list and the adapter in step. currentBoardName is the
 * shared state that the next addBoardView uses. An empty name is used for a new board, and a name
 * set by openLastCanvas is used to open a saved board. setToolsState shows the drawing tools and
 * enables save and delete only while a board is open.
 */
package com.brilemex.paperless.fragment;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brilemex.paperless.R;
import com.brilemex.paperless.adapter.WhiteBoardListAdapter;
import com.brilemex.paperless.app.App;
import com.brilemex.paperless.db.MeetingDatabase;
import com.brilemex.paperless.util.ProtocolUtil;
import com.brilemex.paperless.model.WhiteBoard;
import com.brilemex.paperless.view.WhiteBoardView;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class WhiteWriteFragment extends Fragment implements View.OnClickListener {
    private ImageView colorButton1, colorButton2, colorButton3, boardListButton, deleteButton, saveButton,
            newBoardButton,textButton;
    private LinearLayout listLayout;
    private TextView closeListText;
    private WhiteBoardView boardView;
    private FrameLayout frameLayout;
    private RadioGroup lineGroup;
    private WhiteBoardListAdapter boardListAdapter;
    private MeetingDatabase boardDatabase = new MeetingDatabase(getActivity());
    private String userId;
    private int screenWidth, screenHeight;
    private int frameWidth, frameHeight;
    /**
     * Passed to the next WhiteBoardView that addBoardView builds. Only openLastCanvas sets it to a
     * non-empty name, and new, insert, delete and discard reset it to empty.
     */
    private String currentBoardName = "";
    private String meetingId;
    private RecyclerView boardRecyclerView;
    /**
     * This list object is passed to WhiteBoardListAdapter, and every add or remove below is
     * followed by notifyDataSetChanged so the panel shows the change.
     */
    private List<WhiteBoard> boards = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays registered until onDestroy, so events can also arrive while the fragment has no
        // view.
        EventBus.getDefault().register(this);

        meetingId = ProtocolUtil.getPreference(getActivity(), "mid");
        userId = App.loadUuid();
        // Fills boards in place before onCreateView builds the adapter over it.
        boardDatabase.queryWhiteBoards(meetingId, userId, boards);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_white_board, container, false);
        saveButton = view.findViewById(R.id.img_save_board);
        boardListButton = view.findViewById(R.id.img_sboard_list);
        textButton= view.findViewById(R.id.image_button_text);
        colorButton1 = view.findViewById(R.id.image_button_color1);
        colorButton2 = view.findViewById(R.id.image_button_color2);
        colorButton3 = view.findViewById(R.id.image_button_color3);
        listLayout = view.findViewById(R.id.linear_recycle_view);
        deleteButton = view.findViewById(R.id.img_delete_board);
        newBoardButton = view.findViewById(R.id.img_new_board);
        closeListText = view.findViewById(R.id.tv_close_recycle);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        newBoardButton.setOnClickListener(this);

        lineGroup = view.findViewById(R.id.radio_group_line);

        // Starts with no board open, so the tools are hidden and save and delete are disabled.
        setToolsState(0);

        boardRecyclerView = view.findViewById(R.id.recycler_view);
        // Each row fills the list's width while its height wraps its content.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                        RecyclerView.LayoutParams.WRAP_CONTENT);
            }
        };
       boardRecyclerView.setLayoutManager(layoutManager);
        boardListAdapter = new WhiteBoardListAdapter(getActivity(), boards);
       boardRecyclerView.setAdapter(boardListAdapter);

        frameLayout = view.findViewById(R.id.frame_view);
        screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

        // The frame's width and height are 0 until layout has run, so reading them is posted until
        // after layout. Until then addBoardView falls back to the screen size.
        frameLayout.post(new Runnable() {
            @Override
            public void run() {
                frameWidth = frameLayout.getWidth();
                frameHeight = frameLayout.getHeight();
            }
        });
        setupListeners();
        return view;
    }

    private void setupListeners() {
        colorButton3.setOnClickListener(this);
        colorButton1.setOnClickListener(this);
        colorButton2.setOnClickListener(this);
        textButton.setOnClickListener(this);
        closeListText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listLayout.setVisibility(View.GONE);
            }
        });
        listLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listLayout.setVisibility(View.GONE);
            }
        });

        // Picking a line option leaves text edit mode and maps the first, second and third buttons
        // to color index 0, 1 and 2. Nothing happens when no board is open.
        lineGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
                if (boardView != null) {
                    boardView.editMode = false;
                    switch (checkedId) {
                        case R.id.radio_button_line1:
                            boardView.setColorIndex(0);
                            break;
                        case R.id.radio_button_line2:
                            boardView.setColorIndex(1);
                            break;
                        case R.id.radio_button_line3:
                            boardView.setColorIndex(2);
                            break;
                    }
                }
            }
        });

        boardListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listLayout.getVisibility()==View.VISIBLE){
                    listLayout.setVisibility(View.GONE);
                }else{
                    listLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Records a board named by the event; for a name "b1" the stored path is App.WHITE_BOARD_DIR
     * followed by "b1". Empty names are ignored. The row goes into the database first, then into
     * the list shown by the adapter.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "insertWhiteBoard")
    public void insertWhiteBoard(String boardName) {
        if (!ProtocolUtil.isEmptyString(boardName)) {
            WhiteBoard board = new WhiteBoard();
            board.meetingId = meetingId;
            board.uid = userId;
            board.path = App.WHITE_BOARD_DIR + boardName;
            board.name = boardName;
            boardDatabase.insertWhiteBoard(board);
            boards.add(board);
            if (boardListAdapter != null) {
               boardListAdapter.notifyDataSetChanged();
            }
            // Cleared so that the next new board starts unnamed rather than reusing this name.
            currentBoardName = "";
        }
    }

    /**
     * Deletes the database row by name and then drops the list entries whose name matches it.
     * Empty names are ignored.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "deleteWhiteBoard")
    public void deleteWhiteBoard(String name) {
        if (!ProtocolUtil.isEmptyString(name)) {
            boardDatabase.deleteWhiteBoard(name);
            for (int i = 0; i < boards.size(); i++) {
                if (name.equals(boards.get(i).name)) {
                    boards.remove(i);
                    if (boardListAdapter != null) {
                        boardListAdapter.notifyDataSetChanged();
                    }
                }
            }
            currentBoardName = "";
        }
    }

    /**
     * Only deletes a text entry by id from the database; the boards list and the open view are
     * left as they are.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "deleteIndexText")
    public void deleteIndexText(String id) {
        if (!ProtocolUtil.isEmptyString(id)) {
            boardDatabase.deleteWhiteBoardText(id);
        }
    }

    /**
     * Opens a named board. The panel is hidden and the tools are shown. If a board is already
     * open, reopenBoard(1) saves and closes it and then opens the new one under the name kept
     * here.
     */
    @Subscriber(mode = ThreadMode.MAIN, tag = "openLastCanvas")
    public void openLastCanvas(String boardName) {
        listLayout.setVisibility(View.GONE);
        if (!ProtocolUtil.isEmptyString(boardName)) {
            currentBoardName = boardName;
            // Runs before addBoardView, so the line reset in setToolsState cannot reach a view
            // that does not exist yet.
            setToolsState(1);
            if (boardView == null) {
                addBoardView();
            } else {
                reopenBoard(1);
            }
        }
    }

    /**
     * Builds a view only when none exists, so callers must clear boardView first, as
     * closeBoardView does inside reopenBoard. Otherwise the current view would be added to the
     * frame a second time.
     */
    private void addBoardView() {
        if (boardView == null) {
            // Only the width is checked because both sizes are read together in the posted
            // runnable.
            if (frameWidth > 0) {
                boardView = new WhiteBoardView(getActivity(), frameWidth, frameHeight, currentBoardName, meetingId, userId);
            } else {
                boardView = new WhiteBoardView(getActivity(), screenWidth, screenHeight, currentBoardName, meetingId, userId);
            }
        }

        Log.e("WhiteWriteFragment","showCloseSystem2"+(boardView==null));
        frameLayout.addView(boardView);
    }

    /**
     * Saves the open board before removing it. boardView is set to null so that later tool clicks
     * are ignored. currentBoardName is left untouched, which lets reopenBoard(1) reopen under the
     * same name.
     */
    private void closeBoardView() {
        if (boardView != null) {
            boardView.saveBoard();
            frameLayout.removeView(boardView);
            boardView = null;
            setToolsState(0);
            if (boardListAdapter != null) {
                boardListAdapter.notifyDataSetChanged();
            }
        }
        Log.e("WhiteWriteFragment","showCloseSystem1"+(boardView==null));
    }

    /**
     * Removes the view and deletes its file without saving, and clears the name so that the next
     * board starts new.
     */
    private void discardBoardView() {
        if (boardView != null) {
            frameLayout.removeView(boardView);
            boardView.deleteBoardFile();
            boardView = null;
            setToolsState(0);
            currentBoardName = "";
        }
    }

    /**
     * Each tool button gets full alpha while the others drop to 0.5, as a highlight. Color 3
     * selects mode 1. Colors 1 and 2 select mode 0 with stroke widths 5 and 15. Text turns on
     * editMode. None of these do anything without an open board.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_button_color3:
                if (boardView != null) {
                    colorButton3.setAlpha(1.0f);
                    colorButton1.setAlpha(0.5f);
                    colorButton2.setAlpha(0.5f);
                    textButton.setAlpha(0.5f);
                    boardView.editMode = false;
                    boardView.setMode(1);
                }
                break;
            case R.id.image_button_color1:
                if (boardView != null) {
                    colorButton3.setAlpha(0.5f);
                    colorButton1.setAlpha(1.0f);
                    colorButton2.setAlpha(0.5f);
                    boardView.editMode = false;
                    boardView.setMode(0);
                    boardView.setStrokeWidth(5);
                    textButton.setAlpha(0.5f);
                }
                break;
            case R.id.image_button_color2:
                if (boardView != null) {
                    colorButton3.setAlpha(0.5f);
                    colorButton1.setAlpha(0.5f);
                    colorButton2.setAlpha(1.0f);
                    textButton.setAlpha(0.5f);
                    boardView.editMode = false;
                    boardView.setMode(0);
                    boardView.setStrokeWidth(15);
                }
                break;
            case R.id.image_button_text:
                if(boardView!=null){
                    boardView.editMode = true;
                    colorButton3.setAlpha(0.5f);
                    colorButton1.setAlpha(0.5f);
                    colorButton2.setAlpha(0.5f);
                    textButton.setAlpha(1.0f);
                }
                break;
            case R.id.img_save_board:
                closeBoardView();
                break;
            case R.id.img_delete_board:
                discardBoardView();
                break;
            // With no board open, this starts an unnamed board directly. Otherwise reopenBoard(0)
            // saves the current board and opens an unnamed one.
            case R.id.img_new_board:
                if (boardView == null) {
                    currentBoardName = "";
                    addBoardView();
                    setToolsState(1);
                } else {
                    reopenBoard(0);
                }
                break;
        }
    }

    /**
     * A state of 1 keeps currentBoardName to reopen a named board, and 0 clears it for a new one.
     * The close must come before addBoardView, which builds only when boardView is null.
     */
    private void reopenBoard(int state) {
        Log.e("WhiteWriteFragment","showCloseSystem"+(boardView==null));
        closeBoardView();
        if (state == 0) {
            currentBoardName = "";
        }
        addBoardView();
        setToolsState(1);
    }

    private void setToolsState(int state) {
        if (state == 0) {
            lineGroup.setVisibility(View.GONE);
            colorButton1.setVisibility(View.GONE);
            colorButton2.setVisibility(View.GONE);
            colorButton3.setVisibility(View.GONE);
            textButton.setVisibility(View.GONE);
            deleteButton.setEnabled(false);
            saveButton.setEnabled(false);
            deleteButton.setAlpha(0.5f);
            saveButton.setAlpha(0.5f);
        } else {
            lineGroup.setVisibility(View.VISIBLE);
            // If this changes the selection, the radio listener fires and applies color index 0,
            // but only when a board view already exists.
            lineGroup.check(R.id.radio_button_line1);
            colorButton1.setVisibility(View.VISIBLE);
            colorButton2.setVisibility(View.VISIBLE);
            colorButton3.setVisibility(View.VISIBLE);
            textButton.setVisibility(View.VISIBLE);
            colorButton3.setAlpha(0.5f);
            colorButton1.setAlpha(1.0f);
            textButton.setAlpha(0.5f);
            colorButton2.setAlpha(0.5f);
            deleteButton.setEnabled(true);
            saveButton.setEnabled(true);
            deleteButton.setAlpha(1f);
            saveButton.setAlpha(1f);

        }
    }
}
