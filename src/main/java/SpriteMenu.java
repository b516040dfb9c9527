/*
 * Drives a menu built from one binary resource. load splits the resource into one flat index space
 * of cells, choices and pairs, reads the choices and pairs at once, and leaves each cell's widgets
 * and images to loadCell. Navigation calls applyTarget, which sets target and updates history. The
 * next handleInput call resolves pairs in walkPath, works out the loading steps, and advanceState
 * releases old groups before entering mode 3. In mode 3 each handleInput calls tick, which spreads
 * the steps over frames; when they finish, switchTarget makes target the current menu, while draw
 * shows progress through MenuView.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteMenu
{
    /**
     * advanceState calls applySelection while passing through this state and never leaves mode at
     * this value.
     */
    private static final int STATE_LOAD = 1;

    /**
     * The stepping state. It is the only value besides 0 that advanceState stores in mode, and
     * only when stepCount is above zero.
     */
    private static final int STATE_UNLOAD = 3;

    /**
     * Passing through this state calls switchTarget, which makes target the current menu.
     */
    private static final int STATE_WAIT = 4;

    /**
     * Reaching this state resets mode to 0 and ends advanceState.
     */
    private static final int STATE_DONE = 5;

    /**
     * Receives the lifecycle, layout and paint callbacks, and supplies labels and step counts.
     */
    private MenuView view;

    /**
     * The whole resource as read by MainCanvas.readEntry; dataOffsets point into it so records can
     * be parsed later.
     */
    private byte[] data;

    /**
     * Maps a command index passed to applyTarget onto a menu index; -1 means the command does not
     * navigate.
     */
    private short[] indexTable;

    /**
     * Start of each menu index's record within data, with one slot per cell, choice and pair.
     */
    private short[] dataOffsets;

    /**
     * Group number per menu index, or -1 for none; any other value indexes dirty.
     */
    private byte[] kinds;

    /**
     * Menu index now shown, or -1 before the first switch.
     */
    private int current = -1;

    /**
     * Menu index to switch to, or -1 when none is pending; load sets the first one from the
     * resource.
     */
    private int target = -1;

    /**
     * Widget of current when current is a cell, otherwise null.
     */
    private MenuWidget activeCell;

    /**
     * Targets of the current choice; command -2 follows the first of them.
     */
    private int[] pendingTargets;

    /**
     * The two targets of the pair being resolved: [0] when the view's feature check passes, [1]
     * otherwise.
     */
    private int[] branchTargets;

    /**
     * Loaded widget per cell index; null until loadCell runs for it and again after releaseCell.
     */
    private MenuWidget[] cells;

    private short[][] cellLinks;

    /**
     * Indexed by choice index minus groupStart.
     */
    private int[][] cellChoices;

    /**
     * Indexed by pair index minus groupEnd.
     */
    private int[][] pairChoices;

    /**
     * Cells occupy menu indexes 0 to cellCount - 1.
     */
    private int cellCount;

    /**
     * First choice index; load sets it equal to cellCount.
     */
    private int groupStart;

    private int groupCount;

    /**
     * First pair index, where the pairs follow the choices.
     */
    private int groupEnd;

    private int pairCount;

    /**
     * True after forward navigation, so enterCell selects item 0 instead of restoring savedStates.
     */
    private boolean instant;

    /**
     * Whether leaving current pushes it onto history.
     */
    private boolean keepHistory;

    /**
     * Stack of menu indexes for back navigation, sized to the total number of menu indexes.
     */
    private short[] history;

    private int historySize;

    /**
     * Number of steps in the running phase: prefix plus middle plus candidates, or the pending
     * Assets count once inBatch is set.
     */
    private int stepCount;

    private int stepIndex;

    /**
     * Leading steps sent to view.onLayerEvent; nonzero only when the target kind's group is not
     * already visible.
     */
    private int prefixCount;

    /**
     * Steps sent to view.onAction, as given by view.getStateSteps(target).
     */
    private int middleCount;

    /**
     * Percentage of the progress bar reserved for the batch phase.
     */
    private int progressWeight;

    /**
     * Set once steps call Assets.processNextLoad instead of menu steps.
     */
    private boolean inBatch;

    /**
     * Cell indexes that the final steps load, in order.
     */
    private short[] candidates;

    /**
     * Last selected item per cell; it is stored as a byte and read back with & 0xFF, giving 0 to
     * 255.
     */
    private byte[] savedStates;

    /**
     * One flag per kind; set when a kind becomes current and cleared once its cells are released.
     */
    private boolean[] dirty;

    private boolean throttling;

    private long lastTime;

    /**
     * Static, so all instances share it. It is keyed by resource id and holds both Image and
     * Sprite objects; loadCell creates it and a switch drops it.
     */
    private static Hashtable imageCache;

    /**
     * In this class only 0 (idle) and 3 (loading steps) are ever stored here.
     */
    private int mode;

    /**
     * Holds current while walkPath temporarily points current at pair indexes.
     */
    private int savedCurrent;

    /**
     * When set, computeCandidates ignores already loaded cells and applySelection releases every
     * cell.
     */
    private boolean rebuildAll;

    /**
     * Shared result for choices that list no targets.
     */
    private static final int[] EMPTY_INTS;

    /**
     * An IOException from load is not passed on; the object keeps whatever load had set before the
     * failure.
     */
    public SpriteMenu(int resourceId, MenuView assets)
    {
        super();

        try
        {
            this.load(resourceId, assets);
        }

        catch(IOException e)
        {
        }
    }

    /**
     * Per-frame entry point. While a switch is pending or loading it advances that work instead of
     * handling the key. Otherwise it passes the key first to the view and then to the active cell.
     */
    public final void handleInput(int keyCode)
    {
        // transition in progress -> skip frame timing, process loader
        if(this.mode != 0)
        {
            GameMidlet.skipFrameTiming();

            // Any mode other than 3 falls through to normal input handling below.
            if(this.mode == 3)
            {
                this.tick();
                return;
            }
        }

        // pending target -> walk navigation path
        else if(this.target != -1)
        {
            GameMidlet.skipFrameTiming();
            // Runs once per target: walkPath ends in advanceState, which either completes the
            // switch at once or enters mode 3.
            this.walkPath();
            return;
        }

        // resolve input against the view
        int res = this.view.update(this.current, keyCode);
        // The view's result uses the same codes as any navigation: -1 is ignored, -2 follows the
        // first choice target, -3 goes back, and anything else is an indexTable index.
        this.applyTarget(res);

        if(this.activeCell == null)
        {
            return;
        }

        // then update active cell
        int[] result = this.activeCell.update(keyCode);

        short t;
        short[] links;
        int idx, z;

        // remember selected index of cell
        this.savedStates[this.current] = (byte)this.activeCell.selectedIndex;

        if(result == null)
        {
            return;
        }

        // result -> apply target
        if(result[0] == 1)
        {
            this.applyTarget(result[1]);
            return;
        }

        // result -> handle key
        if(result[0] == 0)
        {
            // z records whether any link matched the returned item.
            z = 0;

            if((links = this.cellLinks[this.current]) != null)
            {
                idx = 0;

                // links holds (item, target) pairs, so idx advances by two on each pass.
                while(idx < links.length)
                {
                    short key = links[idx++];
                    t = links[idx++];

                    if(key == result[1])
                    {
                        this.applyTarget(t);
                        z = 1;
                    }
                }
            }

            // no links for key -> fallback to common key handling
            if(z == 0)
            {
                // Without a matching link, only an item whose MainCanvas priority is 2 acts, and
                // it navigates back.
                this.handleBack(result[1]);
            }
        }
    }

    /**
     * While a switch is running only the progress title is drawn; otherwise the view paints
     * current and then the active widget over it.
     */
    public final void draw(Graphics g)
    {
        // draw progress bar while transition is running
        if(this.isTransitioning())
        {
            this.view.drawTitle(g, this.getProgress());
            return;
        }

        // draw current cell
        this.view.paint(this.current, g);

        // draw active cell widget
        if(this.activeCell != null)
        {
            this.view.paintScreen(this.current, g, this.activeCell);
        }
    }

    /**
     * False only in modes 0 and 5; handlePointer uses it to ignore pointer input during a
     * transition.
     */
    private boolean isActive()
    {
        switch(this.mode)
        {
            case 0:
            case 5:
                return false;

            default:
                return true;
        }
    }

    public final void handlePointer(int x, int y)
    {
        if(this.isActive())
        {
            return;
        }

        if(this.activeCell != null)
        {
            this.activeCell.handleKey(x, y);
        }

        if(this.view != null)
        {
            this.view.handleKey(this.current, x, y);
        }
    }

    /**
     * True for modes 2 to 4, which covers the loading mode 3.
     */
    private boolean isTransitioning()
    {
        if(this.mode < 2 || this.mode > 4)
        {
            return false;
        }

        return true;
    }

    /**
     * Does nothing during a transition; otherwise stops the active widget's scrolling and asks the
     * view to reset.
     */
    public final void finish()
    {
        if(this.isTransitioning())
        {
            return;
        }

        if(this.activeCell != null)
        {
            this.activeCell.stopScroll();
        }

        this.view.requestReset();
    }

    public final void flush()
    {
        this.view.requestSkip();
    }

    /**
     * Record layout, in order: index count and a spare byte; the index shorts; the kind count; the
     * cell, choice and pair counts; one kind byte and one offset short per menu index; the initial
     * target byte. Choices and pairs are parsed here, while cells wait for loadCell.
     */
    private void load(int resourceId, MenuView assets) throws IOException
    {
        this.view = assets;
        this.data = MainCanvas.readEntry(resourceId);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(this.data));

        // read: navigation index table
        int entries = dis.read();
        // Read only to move the stream past this byte.
        dis.read(); // unused

        this.indexTable = new short[entries];

        for(int i = 0; i < entries; i++)
        {
            this.indexTable[i] = dis.readShort();
        }

        // read: counts of cells and their states
        this.dirty = new boolean[dis.read()];

        this.cellCount = dis.read();
        this.groupStart = this.cellCount; // <- choices follow the cells
        this.groupCount = dis.read();
        this.groupEnd = this.groupStart + this.groupCount; // <- pairs follow the choices

        this.pairCount = dis.read(); // <- number of pairs
        // Example: 4 cells, 2 choices and 1 pair give 7 menu indexes, with choices at 4 and 5 and
        // the pair at 6.
        int totalCount = this.cellCount + this.groupCount + this.pairCount;

        this.kinds = new byte[totalCount];

        for(int i = 0; i < totalCount; i++)
        {
            this.kinds[i] = dis.readByte();
        }

        // read: cell offsets
        this.dataOffsets = new short[totalCount];

        for(int i = 0; i < totalCount; i++)
        {
            this.dataOffsets[i] = dis.readShort();
        }

        // read: target index (selected item)
        this.target = dis.read();

        // initialise tables
        this.cells = new MenuWidget[this.cellCount];
        this.cellLinks = new short[this.cellCount][];
        this.cellChoices = new int[this.groupCount][];
        this.pairChoices = new int[this.pairCount][];

        this.savedStates = new byte[this.cellCount];
        
        // load choices (without loading images)
        int index = this.cellCount;
        int i;

        for(i = 0; i < this.groupCount; i++)
        {
            this.loadChoices(index++);
        }

        // load pairs (without loading images)
        for(i = 0; i < this.pairCount; i++)
        {
            this.loadPair(index++);
        }

        this.history = new short[this.cellCount + this.pairCount + this.groupCount];
        this.historySize = 0;

        this.keepHistory = false;
    }

    /**
     * Plans the step phase for target. A target whose kind differs from current's queues every
     * unloaded, selectable cell of that kind, plus the kind's own steps if its group is not
     * visible. Otherwise it queues only the target cell, if unloaded. Example: prefixCount 2,
     * middleCount 3 and 4 candidates give stepCount 9. tick then sends steps 0 and 1 to
     * onLayerEvent, steps 2 to 4 to onAction as 0 to 2, and loads candidates 0 to 3 on steps 5 to
     * 8.
     */
    private void computeCandidates()
    {
        Vector t;
        short[] c = null;

        this.prefixCount = 0;

        int targetKind = this.kinds[this.target];
        int currentKind = -1;

        // With rebuildAll set, currentKind stays -1, so the target's whole kind is queued again.
        if(!this.rebuildAll && this.current != -1)
        {
            currentKind = this.kinds[this.current];
        }

        // target has another kind than the current cell -> load all cells of that kind
        if
        (
            targetKind != -1 && targetKind != currentKind
        )
        {
            // resource group changed -> the group's resources have to be loaded too
            if(!MenuView.isVisibleState(targetKind, currentKind))
            {
                this.prefixCount = MenuView.getKindSteps(targetKind);
            }

            t = new Vector();

            for(int i = 0; i < this.kinds.length; i++)
            {
                if(this.kinds[i] == targetKind)
                {
                    if(!this.isCellIndex(i))
                    {
                        continue;
                    }

                    // Cells already loaded are left as they are unless a full rebuild is pending.
                    if(this.cells[i] != null && !this.rebuildAll)
                    {
                        continue;
                    }

                    if(MenuView.isSelectable(i))
                    {
                        t.addElement(new Short((short)i));
                    }
                }
            }

            int size = t.size();
            c = new short[size];

            for(int i = 0; i < size; i++)
            {
                c[i] = ((Short)t.elementAt(i)).shortValue();
            }
        }
        else
        {
            // only the target cell itself, if it is not loaded yet
            int res = this.target;

            // Choices and pairs never need loading, so they give an empty list here.
            if(this.isCellIndex(res) && this.cells[res] == null)
            {
                c = new short[] {(short)res};
            }
            else
            {
                c = new short[0];
            }
        }

        this.candidates = c;
        this.middleCount = this.view.getStateSteps(this.target);
        this.stepCount = this.prefixCount + this.middleCount + c.length;

        this.progressWeight = MenuView.getProgressWeight();
    }

    /**
     * Runs before the step phase, so cells of groups being left are released before the target's
     * cells are loaded. Staying within the same or a visible kind keeps everything loaded.
     * Switching to another group releases every dirty kind except the target's and notifies the
     * view for each.
     */
    private void applySelection()
    {
        // all states should be rebuild -> reset current states / remove anims
        if(this.rebuildAll)
        {
            this.rebuildAll = false;

            // Counts down over every cell index, releasing all loaded cells.
            int i = this.cellCount;

            while(--i >= 0)
            {
                this.releaseCell(i);
            }

            SpriteMenu.imageCache = null;
            this.activeCell = null;
        }

        int din;
        int targetKind = this.kinds[this.target];
        int currentKind = this.current != -1 ? this.kinds[this.current] : -1;

        if(currentKind != -1)
        {
            /**
             * same independent group as current target
             * -> don't remove resources
             */
            if(currentKind == targetKind || MenuView.isVisibleState(currentKind, targetKind))
            {
            }

            /**
             * other independent resource group selected
             * -> release resources of the other loaded groups
             */
            else
            {
                int j;

                // For each kind still marked dirty apart from the target's, it notifies the view,
                // releases every cell of that kind and clears its flag.
                for(j = this.dirty.length; --j >= 0; )
                {
                    if(this.dirty[j] && j != targetKind)
                    {
                        this.view.onLifecycle(j);

                        for(din = this.kinds.length; --din >= 0; )
                        {
                            if(this.kinds[din] == j)
                            {
                                if(!this.isCellIndex(din))
                                {
                                    continue;
                                }

                                this.releaseCell(din);
                            }
                        }

                        this.dirty[j] = false;
                    }
                }
            }
        }

        /**
         * current has no kind -> release its cell
         */
        else
        {
            // A current menu without a kind frees only its own widget.
            if(this.isCellIndex(this.current))
            {
                this.releaseCell(this.current);
            }
        }

        // The transient choice, pair and widget state is cleared last, after the view has been
        // told that current is being left.
        this.view.onSuspend(this.current);
        this.clearTransient();
    }

    /**
     * Only the stepping state can end advanceState's loop, and only when there are steps to run.
     */
    private boolean hasPendingWork(int taskId)
    {
        switch(taskId)
        {
            case STATE_UNLOAD:
                return this.hasSteps();
        }

        return false;
    }

    private boolean hasSteps()
    {
        if(this.stepCount > 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Steps through the states from mode, running each state's work in order, until it reaches a
     * state with pending work or finishes. Called from idle (mode 0), it runs applySelection, then
     * either stops at 3 with steps to run or goes on through switchTarget and back to 0 in one
     * call. Called from tick in mode 3, it runs switchTarget and ends at 0.
     */
    private void advanceState()
    {
        int state = this.mode;

        do
        {
            switch(state)
            {
                case STATE_LOAD:
                    // only when a current cell is set
                    if(this.current != -1)
                    {
                        this.applySelection();
                    }

                    break;

                case STATE_WAIT:
                    this.switchTarget();
                    break;

                case STATE_DONE:
                    this.mode = 0;
                    return;
            }
            
            state++;
        }
        while(!this.hasPendingWork(state));

        switch(state)
        {
            case STATE_UNLOAD:
                // The view is paused for the whole step phase; switchTarget resumes it.
                this.view.setPaused(true);

                // initialise steps
                this.stepIndex = 0;

                this.inBatch = false;
                MainCanvas.clearSoftKeys();
                break;
        }

        this.mode = state;
    }

    /**
     * Runs steps for at most about 50 ms per call, but always at least one. When the menu steps
     * are done, it runs one more step phase for the loads Assets still has pending. It then waits
     * out a 150 ms throttle before completing the switch.
     */
    private void tick()
    {
        if(this.stepIndex < this.stepCount)
        {
            long loadStart = System.currentTimeMillis();
            int taskCost;

            do
            {
                // currently in batch
                if(this.inBatch)
                {
                    // In the batch phase every step just hands one pending load to Assets.
                    Assets.processNextLoad();
                }

                // load resources
                else
                {
                    int step;

                    // stepIndex is mapped onto the three ranges in order: kind steps, state steps,
                    // then candidate cells.
                    if((step = this.stepIndex) < this.prefixCount)
                    {
                        byte kind = this.kinds[this.target];
                        this.view.onLayerEvent(kind, step);
                    }

                    else
                    {
                        if((step -= this.prefixCount) < this.middleCount)
                        {
                            this.view.onAction(this.target, step);
                        }

                        else
                        {
                            int offset = step - this.middleCount;
                            short sid = this.candidates[offset];

                            try
                            {
                                // A cell whose record fails to parse is skipped, and its slot in
                                // cells stays null.
                                this.loadCell(sid);
                            }

                            catch(IOException e)
                            {
                            }
                        }
                    }
                }

                this.stepIndex++;
            }

            /**
             * execute loading of resource, when there are still steps
             * and less than 50 ms used to load data
             */
            while
            (
                (this.stepIndex < this.stepCount)
                && ((taskCost = (int)(System.currentTimeMillis() - loadStart)) < 50)
            );

            return;
        }

        /**
         * steps have finished -> flush pending batches
         */
        int count;

        // Checked once: after the batch phase inBatch stays set, so a second batch is never
        // started.
        if(!this.inBatch && (count = Assets.getPendingCount()) > 0)
        {
            this.stepIndex = 0;
            this.stepCount = count;

            this.inBatch = true;
            return;
        }

        /**
         * wait a minimum time before advancing
         */
        if(!this.isThrottled())
        {
            return;
        }

        this.advanceState();
    }

    /**
     * Completes a switch: target becomes current and its entry in history is cut off. The menu
     * index is then entered as a cell, choice or pair, and the view is told of the change.
     */
    private void switchTarget()
    {
        int oldId;

        // Kinds are marked as they become current, so a later applySelection knows which groups
        // hold loaded cells.
        if((oldId = this.kinds[this.target]) != -1)
        {
            this.dirty[oldId] = true;
        }

        /**
         * switch to new menu
         */
        SpriteMenu.imageCache = null;
        this.view.setPaused(false);
        int prev = this.current;

        this.current = this.target;
        this.target = -1;

        // clear matching cells in the history
        int i = this.historySize;

        // Revisiting a menu already on the stack truncates history below it. Example: history [2,
        // 5, 8] with new current 5 leaves size 1, that is [2].
        while(--i >= 0)
        {
            if(this.history[i] == this.current)
            {
                this.historySize = i;
                break;
            }
        }

        this.dispatch(this.current);

        this.view.onMenuEvent(prev, this.current, this.activeCell);
        // A key code of 0 lets the view refresh its state for the new current without real input.
        this.view.update(this.current, 0);
    }

    /**
     * Pairs are resolved at once rather than shown: each one picks one of its two targets through
     * the view's feature check, until target is a cell or a choice. current points at each pair
     * only while it is resolved, so applyTarget sees a non-cell index and saves no selection.
     */
    private void walkPath()
    {
        // remember current, it is restored after the pairs were followed
        this.savedCurrent = this.current;

        // follow pairs until the target is no pair
        while(this.isPairIndex(this.target))
        {
            this.current = this.target;

            this.enterPair(this.target);
            this.followPair(this.target);
        }

        this.current = this.savedCurrent;

        // determine resources to load
        this.computeCandidates();

        this.advanceState();
    }

    private void clearTransient()
    {
        this.activeCell = null;

        this.pendingTargets = null;
        this.branchTargets = null;

        MainCanvas.clearSoftKeys();
    }

    /**
     * Any index that is neither a cell nor a choice is treated as a pair.
     */
    private void dispatch(int index)
    {
        if(this.isCellIndex(index))
        {
            this.enterCell(index);
        }

        else if(this.isChoiceIndex(index))
        {
            this.enterChoice(index);
        }

        else
        {
            this.enterPair(index);
        }
    }

    private boolean isPairIndex(int index)
    {
        int rangeStart = this.groupStart + this.groupCount;
        
        if(index >= rangeStart && index < rangeStart + this.pairCount)
        {
            return true;
        }
        
        return false;
    }

    /**
     * Negative values, including -1, also pass this test.
     */
    private boolean isCellIndex(int index)
    {
        if(index < this.cellCount)
        {
            return true;
        }

        return false;
    }

    private boolean isChoiceIndex(int index)
    {
        if(index < this.groupStart || index >= this.groupStart + this.groupCount)
        {
            return false;
        }

        return true;
    }

    /**
     * Relies on the step phase having loaded cells[cell]. Setup phases 2 and 3 come here, around
     * reset, after phases 0 and 1 in loadCell.
     */
    private void enterCell(int cell)
    {
        this.activeCell = this.cells[cell];

        if(this.instant)
        {
            this.activeCell.selectItem(0);
        }
        else
        {
            // Uses current, which switchTarget has already set to this cell.
            this.activeCell.selectItem(this.savedStates[this.current] & 0xFF);
        }

        this.view.setupMenu(cell, this.activeCell, 2);

        this.activeCell.reset();
        this.view.setupMenu(cell, this.activeCell, 3);

        this.keepHistory = MenuView.keepsHistory(cell);
    }

    /**
     * Choice indexes start at groupStart, so the first choice reads slot 0.
     */
    private void enterChoice(int choice)
    {
        // look up the targets of the choice
        this.pendingTargets = this.cellChoices[choice - this.groupStart];

        // set history flag
        this.keepHistory = MenuView.keepsHistory(choice);
    }

    private void enterPair(int index)
    {
        // look up the targets of the pair
        this.branchTargets = this.pairChoices[index - this.groupEnd];

        // set history flag
        this.keepHistory = false;
    }

    /**
     * Index 0 of the pair is taken when the view enables the feature for this pair index, index 1
     * otherwise.
     */
    private void followPair(int index)
    {
        if(this.view.isFeatureEnabled(index))
        {
            this.applyTarget(this.branchTargets[0]);
        }
        else
        {
            this.applyTarget(this.branchTargets[1]);
        }
    }

    /**
     * Parses one cell record at dataOffsets[sid]. The header gives the item count, width, align,
     * render mode, title label and image, and a title align. Two soft-key entries follow, each a
     * target byte and a link byte, then one item record per item. The widget goes into cells only
     * after all items and layout are done.
     */
    private void loadCell(int sid) throws IOException
    {
        DataInputStream dis;

        // readImages reads this cache without a null check and is called only from here, so it
        // must exist first.
        if(SpriteMenu.imageCache == null)
        {
            SpriteMenu.imageCache = new Hashtable();
        }

        short offset = this.dataOffsets[sid];
        dis = new DataInputStream(new ByteArrayInputStream(this.data, offset, this.data.length - offset));

        int size = dis.read();

        Vector links = new Vector();

        Image[][] images = new Image[1][];
        Animator[] sprites = new Animator[1];

        int width = dis.read();
        int align = dis.read();

        MenuWidget cell = new MenuWidget();
        this.view.setupMenu(sid, cell, 0);

        MenuView.setupCell(cell, width, size, align);
        
        int renderMode = dis.read();
        MenuView.setCellStyle(sid, cell, renderMode);

        int n;

        int lblId = dis.readInt();
        String label = this.view.getLabel(sid, lblId, -1);

        SpriteMenu.readImages(dis, 1, images, sprites);

        Image icon = images[0] == null ? null : images[0][0];
        Animator anim = sprites[0];

        align = dis.read();

        // check if cell has a label or images
        if(label != null || anim != null || icon != null)
        {
            if(anim != null)
            {
                this.view.setCellTitleSprite(sid, cell, label, anim, align);
            }
            else
            {
                MenuView.setCellTitle(sid, cell, label, icon, align);
            }
        }

        byte upTarget = dis.readByte();

        // A link byte of 255 means no key-bound target for this soft key; otherwise the pair
        // (item, link) is appended to links.
        if((n = dis.read()) != 255)
        {
            links.addElement(new Integer(upTarget));
            links.addElement(new Integer(n));
        }
        // The soft key is set even when its link byte is 255.
        MenuView.setCellSoftKey(cell, upTarget, 0);

        byte downTarget = dis.readByte();

        if((n = dis.read()) != 255)
        {
            links.addElement(new Integer(downTarget));
            links.addElement(new Integer(n));
        }
        MenuView.setCellSoftKey(cell, downTarget, 1);

        int idx;
        Image[] choiceImages;

        for(int i = 0; i < size; i++)
        {
            int type;

            // Type 0 is a plain item with 3 images, type 1 an option item with 4 images plus n
            // labelled options, and type 4 a plain item with 1 image. Any other type value
            // consumes only its type byte.
            switch(type = dis.read())
            {
                case 0:
                    idx = dis.readInt();
                    label = this.view.getLabel(sid, idx, i);

                    SpriteMenu.readImages(dis, 3, images, sprites);

                    choiceImages = images[0];
                    anim = sprites[0];

                    align = SpriteMenu.readOptionalByte(dis);
                    this.view.setCellItem(sid, cell, i, type, label, anim, choiceImages, align);
                    break;

                case 1:
                    idx = dis.readInt();
                    label = this.view.getLabel(sid, idx, i);

                    SpriteMenu.readImages(dis, 4, images, sprites);

                    choiceImages = images[0];
                    anim = sprites[0];

                    String[] items = new String[n = dis.read()];

                    for(int j = 0; j < n; j++)
                    {
                        int itemId = dis.readInt();
                        items[j] = this.view.getLabel(sid, itemId, i);
                    }

                    SpriteMenu.readImages(dis, n, images, sprites);

                    Image[] itemImages = images[0];
                    Animator anim2 = sprites[0];

                    align = SpriteMenu.readOptionalByte(dis);
                    this.view.setCellOptions(sid, cell, i, label, anim, choiceImages, items, anim2, itemImages, align);
                    break;

                case 2:
                    // Types 2 and 3 have fixed-size records that are skipped, so the next item
                    // starts at the right byte.
                    dis.skip(27L);
                    break;

                case 3:
                    dis.skip(26L);
                    break;

                case 4:
                    idx = dis.readInt();
                    label = this.view.getLabel(sid, idx, i);

                    SpriteMenu.readImages(dis, 1, images, sprites);

                    choiceImages = images[0];
                    anim = sprites[0];

                    // Type 4 is shown as a type 1 item with no align.
                    this.view.setCellItem(sid, cell, i, 1, label, anim, choiceImages, -1);
                    break;
            }
        }

        // Setup phase 1 runs after all items are added; phase 0 ran before.
        this.view.setupMenu(sid, cell, 1);
        MenuView.layoutCell(cell);

        // select first item
        cell.selectItem(0);
        this.cells[sid] = cell;

        /**
         * register navigation targets for key up / key down
         */
        if(links.size() > 0)
        {
            short[] result = new short[links.size()];

            for(int i = 0; i < links.size(); i++)
            {
                result[i] = (short)((Integer)links.elementAt(i)).intValue();
            }

            // cellLinks holds flat (soft key item, link) pairs; handleInput scans them by item,
            // and the later match wins when items repeat.
            this.cellLinks[sid] = result;
        }
    }

    /**
     * Reads itemCount (int id, byte type) pairs and returns the result through one-element arrays.
     * Both outputs stay null when every id is -1. If any type is 2 or 3, all ids load as sprites
     * wrapped in one Animator. Otherwise type 0 comes from MainCanvas.getCachedImage, type 1 from
     * Assets.getImage, and other types give null entries.
     */
    private static void readImages(DataInputStream dis, int itemCount, Image[][] result, Animator[] animations) throws IOException
    {
        result[0] = null;
        animations[0] = null;

        int[] itemRes = new int[itemCount];
        byte[] itemTypes = new byte[itemCount];

        int numAnims = 0;
        boolean markImages = false;

        for(int i = 0; i < itemCount; i++)
        {
            itemRes[i] = dis.readInt();
            itemTypes[i] = dis.readByte();

            if(itemTypes[i] == 2 || itemTypes[i] == 3)
            {
                numAnims = 1;
            }

            if(itemRes[i] != -1)
            {
                markImages = true;
            }
        }

        if(!markImages)
        {
            return;
        }

        Integer key;

        // animations need sprite objects
        if(numAnims != 0)
        {
            Sprite[] sprites = new Sprite[itemCount];

            for(int i = 0; i < itemCount; i++)
            {
                int res = itemRes[i];
                // Ids already cached are reused, so a cell that shows the same resource twice
                // loads it once.
                sprites[i] = (Sprite)SpriteMenu.imageCache.get(key = new Integer(res));

                if(sprites[i] == null)
                {
                    sprites[i] = Assets.getSpriteById(res);
                    SpriteMenu.imageCache.put(key, sprites[i]);
                }
            }

            animations[0] = new Animator(sprites);
            return;
        }

        // load plain images
        result[0] = new Image[itemCount];

        for(int i = 0; i < itemCount; i++)
        {
            int res = itemRes[i];
            key = new Integer(res);
            result[0][i] = (Image)SpriteMenu.imageCache.get(key);
            
            if(result[0][i] == null)
            {
                if(itemTypes[i] == 0)
                {
                    result[0][i] = MainCanvas.getCachedImage(res);
                }

                else if(itemTypes[i] == 1)
                {
                    result[0][i] = Assets.getImage(res);
                }

                // Null images are not cached, so they are looked up again next time.
                if(result[0][i] != null)
                {
                    SpriteMenu.imageCache.put(key, result[0][i]);
                }
            }
        }
    }

    /**
     * A record is a count byte and that many target bytes, with 255 meaning none. A count of 0, or
     * end of data, gives EMPTY_INTS. The offset index works out to the choice's own menu index.
     */
    private void loadChoices(int choice) throws IOException
    {
        DataInputStream dis;
        int[] tar = SpriteMenu.EMPTY_INTS;

        short offset = this.dataOffsets[this.cellCount + (choice - this.groupStart)];
        dis = new DataInputStream(new ByteArrayInputStream(this.data, offset, this.data.length - offset));

        int n;

        if((n = dis.read()) > 0)
        {
            tar = new int[n];

            for(int i = 0; i < n; i++)
            {
                tar[i] = SpriteMenu.readOptionalByte(dis);
            }
        }

        this.cellChoices[choice - this.groupStart] = tar;
    }

    /**
     * Maps 0xFF to -1 and returns 0 to 254 unchanged; end of data also gives -1.
     */
    private static int readOptionalByte(DataInputStream dis) throws IOException
    {
        int value;

        if((value = dis.read()) == 0xFF)
        {
            return -1;
        }

        return value;
    }

    /**
     * A record is exactly two target bytes, each possibly 255, which becomes -1.
     */
    private void loadPair(int choice) throws IOException
    {
        int[] tar;
        DataInputStream dis;

        short offset = this.dataOffsets[this.cellCount + this.groupCount + (choice - this.groupEnd)];
        dis = new DataInputStream(new ByteArrayInputStream(this.data, offset, this.data.length - offset));

        tar = new int[2];
        tar[0] = SpriteMenu.readOptionalByte(dis);
        tar[1] = SpriteMenu.readOptionalByte(dis);

        this.pairChoices[choice - this.groupEnd] = tar;
    }

    /**
     * Sets target from a command code. -1 is ignored, -2 follows the current choice's first
     * target, and -3 pops history into target. Other values are looked up in indexTable, and going
     * to the menu on top of history counts as going back. Example: history [4, 7] with a command
     * that maps to 7 pops to [4] and clears instant, so the saved selection of 7 is restored.
     */
    private void applyTarget(int index)
    {
        int cell = -1;
        
        // cell is the history top, or -1 when history is empty.
        if(this.historySize > 0)
        {
            cell = this.history[this.historySize - 1];
        }

        // invalid cell / measure
        if(index == -1)
        {
            return;
        }

        if(index == -2)
        {
            if(this.pendingTargets != null && this.pendingTargets.length > 0)
            {
                this.applyTarget(this.pendingTargets[0]);
            }
        }
        else if(index == -3 && this.historySize > 0)
        {
            this.instant = false;

            this.target = cell;
            // Going back pops the history top into target; with an empty history it does nothing.
            this.historySize--;
        }
        else if(index >= 0)
        {
            short next;

            if((next = this.indexTable[index]) != -1)
            {
                this.instant = true;

                this.target = next;

                if(this.isCellIndex(this.current))
                {
                    // The selection is saved before leaving, so a later back navigation can
                    // restore it.
                    this.savedStates[this.current] = (byte)this.activeCell.selectedIndex;
                }

                // Only forward moves push current, and only from menus whose keepHistory is set.
                if(cell != next)
                {
                    if(this.keepHistory)
                    {
                        this.history[this.historySize++] = (short)this.current;
                    }
                }
                else
                {
                    this.instant = false;
                    this.historySize--;
                }
            }

            // The view hears of every non-negative command, even one whose indexTable entry is -1.
            this.view.onCommand(index);
        }
    }

    private void handleBack(int item)
    {
        if(item == -1)
        {
            return;
        }

        if(MainCanvas.getItemPriority(item) == 2)
        {
            this.applyTarget(-3);
        }
    }

    /**
     * Releasing a cell that is not loaded does nothing.
     */
    private void releaseCell(int index)
    {
        if(this.cells[index] != null)
        {
            this.cells[index].release();
            this.cells[index] = null;
        }
    }

    /**
     * Returns -1 outside mode 3. The menu steps fill 0 to 100 - progressWeight, and the batch
     * fills the rest; stepCount is above zero whenever mode 3 is active. Example: weight 20 with 4
     * of 8 menu steps gives 4 * 80 / 8 = 40; in the batch, 2 of 5 gives 80 + 2 * 20 / 5 = 88.
     */
    public final int getProgress()
    {
        int p = -1;

        if(this.mode == STATE_UNLOAD)
        {
            if(this.throttling)
            {
                return 100;
            }

            int res = 100 - this.progressWeight;

            if(this.inBatch)
            {
                p = res + this.stepIndex * this.progressWeight / this.stepCount;
            }
            else
            {
                p = this.stepIndex * res / this.stepCount;
            }
        }

        return p;
    }

    /**
     * The first call opens a 150 ms window and returns false. Once the window has passed it
     * returns true and clears throttling, so the next call opens a new window.
     */
    private boolean isThrottled()
    {
        long time = System.currentTimeMillis();

        if(!this.throttling)
        {
            this.throttling = true;
            this.lastTime = time;
        }

        if((int)(time - this.lastTime) < 150)
        {
            return false;
        }

        this.throttling = false;
        return true;
    }

    static
    {
        EMPTY_INTS = new int[0];
    }
}
