import com.hellomoto.fullscreen.FullCn;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BubbleShooter
    extends FullCn implements CommandListener, Runnable{

    private Command restartCommand, menuCommand;

    /**
     * aimAngle is in degrees, with 90 pointing straight up; larger values aim left because the
     * cosine turns negative.
     */
    private int angle,aimAngle=90,ballSize,aimLength=15,cannonSize=14;
    private boolean firstPaint=true,shotInFlight=false;
    /**
     * shotSpeed/12 = 5 pixels is the per-tick step of the shot and of falling balls.
     */
    private int shotSpeed=60;
    private Vector balls;

    /**
     * Number of bubbles per level
     */
    private byte[] cellsPerLevel = {5,8,11,14,17};
    /**
     * One colour code per cell of the current level, kept so a retry can rebuild the layout.
     */
    private byte[] grid;
    private int levelLoaded=0;
    private int level=1;


    /**
     * Shot origin and the sub pixel remainders of the shot movement.
     */
    private int x,y,xRemainder,yRemainder;
    private int margin,halfBall;
    private Bubble bubble;
    private short color=YELLOW;
    private int screenWidth,screenHeight;


    private int matchCount=0;
    private int lastKey;
    private boolean noKeyHeld=true;
    private Image redBubble;
    private Image yellowBubble;
    private Image greenBubble;
    private Image blueBubble;
    private int columns=7;
    static final int SCALE = 100000; //fixed point scale to imitate floating point

    //constants for the sine table
    static final int[] TABLE_COS = {
        100000, 99984, 99939, 99862, 99756, 99619, 99452, 99254,
        99026, 98768, 98480, 98162, 97814, 97437, 97029, 96592,
        96126, 95630, 95105, 94551, 93969, 93358, 92718, 92050,
        91354, 90630, 89879, 89100, 88294, 87461, 86602, 85716,
        84804, 83867, 82903, 81915, 80901, 79863, 78801, 77714,
        76604, 75470, 74314, 73135, 71933, 70710, 69465, 68199,
        66913, 65605, 64278, 62932, 61566, 60181, 58778, 57357,
        55919, 54463, 52991, 51503, 50000, 48480, 46947, 45399,
        43837, 42261, 40673, 39073, 37460, 35836, 34202, 32556,
        30901, 29237, 27563, 25881, 24192, 22495, 20791, 19080,
        17364, 15643, 13917, 12186, 10452, 8715, 6975, 5233,
        3489, 1745, 0 };
    private static final Random rand = new Random();
    private boolean popping=false;
    private boolean dropping=false;
Image buffer;
private int dropTicks=1; //tick counter for lowering the cannon line
private int score=0;
private boolean gameOver=false;
private boolean levelCleared=false;
private int ttl=5; //alloted lives for player
private int cannonY;
private int lowestRowY;
private boolean lostLife=false;
private Object lock = new Object();//object used in thread synchronization
private boolean paused=false;
private int endTicks=0;
private boolean transitioned=false;
private int dropCount=0; //number of times the cannon line moved up in this level

    private String fail = GameStrings.loseTitle;
    private String lives = GameStrings.livesWord;
    private String failSubtitle = GameStrings.failSubtitle;
    private String endSubtitle = GameStrings.endSubtitle;
    private String endTitle = GameStrings.endTitle;
    private String scoreStr = GameStrings.scoreLabel;
    private String levelStr = GameStrings.levelWord;
    private String tap = GameStrings.tapHint;
    

    public BubbleShooter(){
        super();
        
        
        menuCommand = new Command(GameStrings.menuLabel, Command.EXIT, 1);
        addCommand(menuCommand);
        restartCommand = new Command(GameStrings.restartLabel, Command.HELP, 1);
        addCommand(restartCommand);
        setCommandListener(this);

        
        try{
	redBubble =Image.createImage("/RedB.png");
                yellowBubble =Image.createImage("/YelB.png");
                greenBubble =Image.createImage("/GreB.png");
                blueBubble=Image.createImage("/BluB.png");

                buffer=Image.createImage(getWidth(),getHeight());
        }catch(Exception e){e.toString();}

        /**
         * Set a few constants
         */

        if(firstPaint){
            screenWidth=getWidth();
            screenHeight=getHeight();
            // ballSize, margin and halfBall depend on the images loaded above, so this block must
            // follow the try. margin centres seven columns plus the odd-row shift: screenWidth 176
            // and ballSize 16 give (176-112-8)/2 = 28.
            ballSize=redBubble.getWidth(); //the width of one bubble is used for all bubbles
            /**
             * These are used for offsetting
             */
            margin = (screenWidth - (ballSize * columns) - (redBubble.getWidth()/2))/2;
            halfBall = redBubble.getWidth()/2;//offset of the odd rows

            firstPaint=false;
        }

        // balls must exist before loadLevel, which clears it first.
        balls=new Vector();

        //Load first level and draw bubbles as we load them
        loadLevel();

    }

    /**
     * Resets the game
     */
    public void resetGame(){
        transitioned=false;
        endTicks=0;
        // After a lost life, score, level and levelLoaded are kept, so loadLevel rebuilds the
        // stored layout and leaves ttl alone. Otherwise the game restarts at level 1 with a new
        // layout.
        if(!lostLife){
            score=0;
            level=1;
            levelLoaded=0;
        }

        loadLevel();

        
        dropTicks=0;

        dropCount=0;
        levelCleared=false;
        gameOver=false;
        // The cannon line returns to 20 pixels above the bottom edge.
        cannonY=screenHeight-20;
        aimAngle=90;
        shotInFlight=false;
        color=YELLOW;
        noKeyHeld=true;
        popping=false;
        dropping=false;

        lostLife=false;

    }

    /**
     * Loads the level being continued
     */
    private void loadLevel(){
        // When level equals levelLoaded+1, a new random layout is stored in grid and ttl goes back
        // to 3. Otherwise the stored grid is rebuilt, so a retry shows the same layout.
        try{

            //Clear the board associated with the bubbles list
            balls.removeAllElements();

            //Load the bubbles
            byte contains;
            // cellsPerLevel holds the cell count per level, and cell i sits in row i/columns,
            // column i%columns. Level 3 has 11 cells: 7 in row 0 and 4 in row 1 at y = ballSize.
            byte total = cellsPerLevel[level - 1];
            if(level==levelLoaded+1){//create next new level
               grid = new byte[total];
               ttl=3;
            }

            /**
             * Load the level number passed
             */
            for(int i = 0; i < total; i++){
                
                /**
                 * It looks like we are loading a new level
                 */
                if(level==levelLoaded+1){

                    //ignore the numbers 0 and 5
                    do{
                        // randomBelow(5) gives 0..4, so only the colour codes 1..4 leave this
                        // loop.
                        contains=(byte)randomBelow(5);
                    }while(contains==5||contains==BLANK);
                   

                    grid[i]=contains;//fill the grid with this random color


                }else{
                   
                    contains= grid[i];

                }

                System.out.println("Color:"+contains);
                
                    if(contains==BLANK){
                        continue;//skip this
                    }else if(contains==YELLOW){

                        // Odd rows are shifted right by halfBall so they nest between the balls of
                        // the neighbouring rows.
                        if((i/columns)%2==0){

                            balls.addElement(new Bubble(this,(i%columns*ballSize)+margin,(i/columns*ballSize),yellowBubble,"yellow"));
                        }else{
                        balls.addElement(new Bubble(this,(i%columns*ballSize)+halfBall+margin,(i/columns*ballSize),yellowBubble,"yellow"));
                        }

                    }else if(contains==RED){

                        if((i/columns)%2==0){

                         balls.addElement(new Bubble(this,(i%columns*ballSize)+margin,(i/columns*ballSize),redBubble,"red"));
                        }else{
                        balls.addElement(new Bubble(this,(i%columns*ballSize)+halfBall+margin,(i/columns*ballSize),redBubble,"red"));
                        }

                    }else if(contains==GREEN){

                        if((i/columns)%2==0){

                          balls.addElement(new Bubble(this,(i%columns*ballSize)+margin,(i/columns*ballSize),greenBubble,"green"));
                        }else{
                          balls.addElement(new Bubble(this,(i%columns*ballSize)+halfBall+margin,(i/columns*ballSize),greenBubble,"green"));
                        }

                    }else if(contains==BLUE){
                        if((i/columns)%2==0){

                         balls.addElement(new Bubble(this,(i%columns*ballSize)+margin,(i/columns*ballSize),blueBubble,"blue"));
                        }else{
                       balls.addElement(new Bubble(this,(i%columns*ballSize)+halfBall+margin,(i/columns*ballSize),blueBubble,"blue"));
                        }

                    }
                    // lowestRowY keeps the y of the lowest row filled.
                    if(lowestRowY<(i/columns*ballSize)){
                        lowestRowY=(i/columns*ballSize);

                    }
            }
            // levelLoaded is set only after the loop, because every iteration tests
            // level==levelLoaded+1 to choose between random and stored cells.
            if(level==levelLoaded+1){
                //its now safe to set this variable
                levelLoaded=level;

            }


        }catch(Exception ex){ex.printStackTrace();}




    }

    /**
     * Draws the board into the off-screen buffer and the status screens
     * @param g Graphics
     */
    synchronized protected void paint(Graphics g){
        Graphics bg=buffer.getGraphics();
        boolean requiresRepaint=false;
        lowestRowY=0;
        bg.setColor(0);//black
        bg.fillRect(0,0,getWidth(),getHeight());
 	bg.setColor(0,0,0);

// An empty board means the level is cleared. All motion flags are reset and FIRE advances the
// level, except after the last level, which sets gameOver.
if(balls.size()==0){
    popping=false;
    shotInFlight=false;
    dropping=false;
    levelCleared=true;//the level is cleared

    // level is 1-based, so level reaching cellsPerLevel.length means the last layout has been
    // cleared.
    if(level>=cellsPerLevel.length){
gameOver=true;

    g.setColor(0);//black
    g.fillRect(0,0,getWidth(),getHeight());
    g.setColor(255,0,0);//red
    Font f=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
    g.setFont(f);
    g.drawString(endTitle,(screenWidth-f.stringWidth(endTitle))/2,screenHeight/2,Graphics.TOP|Graphics.LEFT);
    g.setFont(f);
    g.drawString(endSubtitle,(screenWidth-f.stringWidth(endSubtitle))/2,screenHeight/2+(f.getHeight()+3),Graphics.TOP|Graphics.LEFT);


    }else{
    // dropCount restarts so that the next level gets its own allowance of line moves.
    dropCount=0;
    g.setColor(0);//black
    g.fillRect(0,0,getWidth(),getHeight());
    g.setColor(255,0,0);//red
    Font f=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    g.setFont(f);
    g.drawString(scoreStr+score,(screenWidth-f.stringWidth(scoreStr+score))/2,screenHeight/2-(2*f.getHeight()),Graphics.TOP|Graphics.LEFT);

    // Shows level+1 because the screen announces the coming level.
    g.drawString(levelStr+" "+(level+1),(screenWidth-f.stringWidth(levelStr+" "+(level+1)))/2,screenHeight/2,Graphics.TOP|Graphics.LEFT);

    Font f2=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    g.setFont(f2);
    g.drawString(tap,(screenWidth-f2.stringWidth(tap))/2,screenHeight/2+(f2.getHeight()+6),
                 Graphics.TOP|Graphics.LEFT);



    }
}

// The board is drawn only while playing; the clear, loss and end screens go straight to g.
if(!levelCleared&&!gameOver&&!lostLife){
    drawCannon(bg);
                // drawCannon left bg translated to the cannon centre. This moves the origin back
                // so the rest of the frame uses screen coordinates.
                bg.translate(-screenWidth/2,-cannonY);
    Font f2=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    // The score sits 5 pixels below the floor line at screenHeight-20.
    bg.drawString(scoreStr+score,
                  (screenWidth-f2.stringWidth(scoreStr+score))/2,
                  screenHeight-20+5,Graphics.TOP|Graphics.LEFT);

                if(shotInFlight){
                    drawShot(bg);
                }

                // matchCount is cleared after drawShot has run, so the count that popMatches builds
                // during the next shot starts from zero.
                matchCount=0;

                for(int i=0;i<balls.size();i++){
                    Bubble bubble1=(Bubble)balls.elementAt(i);
                    if(popping){
                        // While popping, the matched group (the attached balls) slides down 5
                        // pixels per frame until its bottom reaches the floor line.
                        if(bubble1.isAttached()&&(bubble1.getPosY()+ballSize<(screenHeight-20))){
                            requiresRepaint=true;
                            //draw the bubble to it's new y position
                            bubble1.setPosY(bubble1.getPosY()+(shotSpeed/12)); //bring the bubble down
                        }

                    }else if(dropping){
                        /**
                         * Check if we reached the top of the screen, if not then let all the bubbles in
                         * the imediate area fall on the ground
                         */
                        if(bubble1.getPosY()>0){
                            // While dropping, each loose ball below row 0 is searched once;
                            // reachesTop leaves it attached, so later frames skip the search.
                            // Balls in row 0 never fall.
                            if(!bubble1.isAttached()&&reachesTop(bubble1)){
                                 bubble1.setFalling(false);

                            }
                        if(bubble1.isFalling()&&bubble1.getPosY()+ballSize<(screenHeight-20)){
                            requiresRepaint=true;
                            bubble1.setPosY(bubble1.getPosY()+(shotSpeed/12));
                        }
                    }
                    }else{
                        // While no animation runs, attached is cleared on every ball each frame,
                        // so popMatches and reachesTop start from an unvisited state.
                        bubble1.setAttached(false);
                    }
                    //Load them..
                    bg.drawImage(bubble1.getImage(),bubble1.getPosX(),bubble1.getPosY(),Graphics.TOP|Graphics.LEFT);

                }
                //tally up the scores
                for(int i=0;i<balls.size();i++){

                    // Attached balls whose bottom has reached the floor are scored and removed:
                    // red 100, green 75, blue 50, yellow 25. Each colour string matches one branch
                    // only, so each ball adds exactly one amount.
                    if(((Bubble)balls.elementAt(i)).getPosY()+ballSize>=(screenHeight-20)&&
                       ((Bubble)balls.elementAt(i)).isAttached()){
                        Bubble bubble=(Bubble)balls.elementAt(i);

                        if(bubble.getColor().equals("red")){
                              score+=100;
                        }else if(bubble.getColor().equals("green")){
                              score+=75;
                        }
                        if(bubble.getColor().equals("blue")){
                              score+=50;
                        }else if(bubble.getColor().equals("yellow")){
                              score+=25;
                        }

                        balls.removeElementAt(i);

                        // Steps back so the element shifted into index i is not skipped.
                        i--;

                    }else{

                        // lowestRowY tracks the top edge of the lowest resting ball, and only
                        // while no animation runs.
                        if(!((Bubble)balls.elementAt(i)).isFalling()){
                         if(!popping&&!dropping){

                            if(lowestRowY<(((Bubble)balls.elementAt(i)).getPosY())){
                                lowestRowY=(((Bubble)balls.elementAt(i)).getPosY());
                            }
                           }

                        }
                    }

                }

                // A frame in which nothing moved ends the pop and starts the drop; a drop frame
                // that moves nothing ends the drop.
                if(popping&&!requiresRepaint){//last step, drop the respective bubbles
                    popping=false;
                    dropping=true;
                    requiresRepaint=true;

                }
                if(dropping&&!requiresRepaint){
                    dropping=false;
                }

                bg.setColor(255,255,0);
                bg.drawLine(margin,0,margin,screenHeight-20);//left margin line
                bg.drawLine(screenWidth-margin,0,screenWidth-margin,screenHeight-20);//right margin line
                g.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);

}
//Check for collision between the lowest balls and the cannon
    if(cannonY-ballSize-(ballSize/2) <= lowestRowY){

        // Reached when the lowest row comes within 1.5 balls of the cannon line; cannonY 300 with
        // ballSize 16 gives 276. ttl 0 ends the game; otherwise a life is lost and FIRE retries
        // the same layout.
        if(ttl==0){
            gameOver=true;
            g.setColor(0);//black
            g.fillRect(0,0,getWidth(),getHeight());
            g.setColor(255,0,0);//red
            Font f=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
            g.setFont(f);
            g.drawString(endTitle,(screenWidth-f.stringWidth(endTitle))/2,screenHeight/2,
                         Graphics.TOP|Graphics.LEFT);
            g.setFont(f);
            g.drawString(this.failSubtitle,(screenWidth-f.stringWidth(this.failSubtitle))/2,screenHeight/2+(f.getHeight()+3),
                         Graphics.TOP|Graphics.LEFT);

        }else{
        lostLife=true;
        g.setColor(0);//black
        g.fillRect(0,0,getWidth(),getHeight());
        g.setColor(255,0,0);//red
        Font f=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
        g.setFont(f);
        g.drawString(this.fail,(screenWidth-f.stringWidth(this.fail))/2,(screenHeight/3),
                     Graphics.TOP|Graphics.LEFT);

        g.setFont(f);
        // Shows ttl-1 because FIRE decrements ttl before the retry.
        g.drawString((ttl-1)+" "+this.lives,(screenWidth-f.stringWidth((ttl-1)+" "+this.lives))/2,
                     (screenHeight/3)+(f.getHeight()+3),Graphics.TOP|Graphics.LEFT);

        g.drawString(tap,(screenWidth-f.stringWidth(tap))/2,(screenHeight/3)+(2*f.getHeight())+6,
                     Graphics.TOP|Graphics.LEFT);
        }
    }

    }

    /**
     * This method draws a shot until the ball collides with the edge of the board,a ball, or the roof
     * @param g Graphics
     */
    private synchronized void drawShot(Graphics g){
        int loopTimes=balls.size();

    //Bounce the shot off the side walls
        if(bubble.getPosX()+stepX+ballSize>(screenWidth-margin)||
           bubble.getPosX()+stepX<(margin)){
            

            // The next step's x is checked. If it would cross either margin line, the angle and
            // the horizontal step are mirrored, while the vertical step keeps its sign.
            y = bubble.getPosY();
            x = bubble.getPosX();
            
            //Reverse the angle of the shot
            angle=180-angle;

            stepX=-stepX;

        }

            // A shot whose next upward step reaches y 0 or above stops against the roof, even with
            // no ball in the way.
            if(bubble.getPosY()-stepY<=0){

                //set the ball exactly where it should stop

                shotInFlight=false;
                // The order matters: the shot is snapped to a cell and added to balls before
                // popMatches, because popMatches finds neighbours through balls.
                stopBallAt(bubble);
                balls.addElement(bubble);
                loopTimes=balls.size();
                //start popping down the bricks
                popMatches(bubble);

            }else{
                // collides looks one step ahead, so the shot stops before overlapping a ball.
                if(collides(stepX,stepY)){

                shotInFlight=false;
                stopBallAt(bubble);
                balls.addElement(bubble);
                loopTimes=balls.size();
                //start popping down the bricks
                popMatches(bubble);
            
            
            }
        }



        /**
         * Move the shot while it is in flight
         */
        if(shotInFlight){

                        
            // xRemainder counts hundred-thousandths of a pixel, so a value above 99999 or below
            // -99999 stands for at least one whole pixel to the right or to the left.
            if(xRemainder>99999){

                 //the stored remainder reached one pixel, move the ball one more in x
                 bubble.setPosX(bubble.getPosX()+stepX+1);
                 xRemainder = xRemainder-SCALE;
            }else if(xRemainder<-99999){
                 bubble.setPosX(bubble.getPosX()+stepX-1);
                 xRemainder = xRemainder+SCALE;
            }else{

                bubble.setPosX(bubble.getPosX()+stepX);
            }


            if(yRemainder>99999){
                /**
                 * Take advantage of the decimal part of the sub pixel to
                 * move the ball slightly in the y position
                 */
                bubble.setPosY(bubble.getPosY()-stepY-1);

                    //store until greater than 1(one and above) for the ball to move in y
                    yRemainder = yRemainder-SCALE;
            }else{
              bubble.setPosY(bubble.getPosY()-stepY);
            }

            /**
             * add this tick's remainder; angle and stepX are mirrored together on a bounce
             */
            xRemainder+=shotSpeed*cos(angle)/12-(stepX*SCALE);
            yRemainder+=shotSpeed*sin(angle)/12-(stepY*SCALE);

        }

        if(balls.size()==loopTimes){

         // Once the shot has stopped it is also in balls, so paint's loop draws it again in the
         // same frame.
         g.drawImage(bubble.getImage(),bubble.getPosX(),bubble.getPosY(),Graphics.TOP|Graphics.LEFT);
        }
    }

    /*
     * Snap to grid
     */
    private void stopBallAt(Bubble ball){
        // Places the shot held in bubble onto a free grid cell. The row is floored to a multiple
        // of ballSize, then a column is searched in the even or odd row layout and clamped inside
        // the margins.
        Bubble[] result=null;
        /**
         * check if the next row is empty unless its continuous attached balls
         */
        if(((bubble.getPosY()-stepY)<0)){
            // If the next step would pass the roof, the shot goes into the top row.
            bubble.setPosY(0);
        }

            // Floors y to a row start. With ballSize 16, y 37 becomes 32, which is row 2.
            bubble.setPosY((bubble.getPosY()/ballSize)*ballSize);//snap to the nearest row
            
            

        // Even rows start at margin, and odd rows are shifted right by halfBall, as in loadLevel.
        if(((bubble.getPosY()/ballSize)%2)==0){//even check

        int counterX=0;
        int orgX=bubble.getPosX();
        boolean searching=true;
        //check on the circle current x
        int retried=0;
            do{//get midway for loop
                // margin % ballSize aligns the columns with margin. With margin 28 and ballSize
                // 16, x 50 snaps to 48+12 = 60; then d1 = -10 and d2 = 6, so the column at 44 is
                // taken.
                bubble.setPosX(((bubble.getPosX()/ballSize)*ballSize)+margin%ballSize);//snap to column
                int d1=(orgX-(bubble.getPosX()));
                int d2=(orgX-(bubble.getPosX()-ballSize));

                /**
                 * Get the difference and then see which column is closer
                 */
                if(Math.abs(d1)>Math.abs(d2)){
                    bubble.setPosX(bubble.getPosX()-ballSize);//adjust for smallest value
                }
                    result=neighbors(bubble);
                //below the top row a ball needs at least one neighbour
                if(bubble.getPosY()>0&&result[0]==null&&result[1]==null&&result[2]==null&&result[3]==null&&result[4]==null&&result[5]==null){

                    // The first retry moves one column left of the snapped cell; later retries
                    // move two columns right of the current one.
                    if(retried==0){
                    retried=1;
                    bubble.setPosX(((bubble.getPosX()/ballSize)-1)*ballSize+margin%ballSize);//snap to column
                    }else{
                    bubble.setPosX(((bubble.getPosX()/ballSize)+2)*ballSize+margin%ballSize);//snap to column
                    }
                }else if(result[6]!=null){//Check if x exists

                    // result[6] means a ball already occupies this cell. The shot moves left if
                    // that cell is free and inside the margin, otherwise right, otherwise it is
                    // re-snapped.
                    if(result[3]==null&&(bubble.getPosX()-ballSize)>=(margin)){
                        bubble.setPosX(bubble.getPosX()-ballSize);
                        //move the circle to the left
                        searching=false;

                    }else if(result[2]==null&&(bubble.getPosX()+ballSize)<=(screenWidth-margin-halfBall)){
                        bubble.setPosX(bubble.getPosX()+ballSize);
                        //move the circle to the right anyway
                        searching=false;


                    }else{
                        bubble.setPosX(((bubble.getPosX()/ballSize)*ballSize));//snap to column

                        if(!(bubble.getPosX()<(margin))&&!((bubble.getPosX())>(screenWidth-margin-halfBall))){
                            searching=false;
                        }
                    }

                 }else{
                    searching=false;
                  }

            }while(searching);


            // Clamps to the seven even-row columns; with margin 28 and ballSize 16, x stays within
            // 28..124.
            if(bubble.getPosX()>(margin+(ballSize*(columns-1)))){
                bubble.setPosX((margin+(ballSize*(columns-1))));

            }
            if(bubble.getPosX()<margin){
                bubble.setPosX(margin);
            }
        
    }else{//Odd check
        
        int orgX=bubble.getPosX();
        boolean searching=true;
        int triedOwnColumn=0;
        int triedRightColumn=0;
            do{//shift over a half
                bubble.setPosX(((bubble.getPosX()/ballSize)*ballSize)+halfBall+margin%ballSize);//snap to column
                
                int d1=(orgX-(bubble.getPosX()));
                int d2=(orgX-(bubble.getPosX()-ballSize));
                                
                if(Math.abs(d1)>Math.abs(d2)){
                    bubble.setPosX(bubble.getPosX()-ballSize);//adjust for smallest value
                }
                
                result=neighbors(bubble);

                
                if(bubble.getPosY()>0&&result[0]==null&&result[1]==null&&result[2]==null&&result[3]==null&&result[4]==null&&result[5]==null){
                    // Retries on odd rows use orgX's own column, then one to the right, then one
                    // to the left, each shifted by halfBall.
                    if(triedOwnColumn==0){
                    triedOwnColumn=1;
                        bubble.setPosX((orgX/ballSize)*ballSize+halfBall);
                    }else if(triedRightColumn==0){
                       triedRightColumn=1;
                       bubble.setPosX(((orgX/ballSize)+1)*ballSize+halfBall);
                    }else{
                       bubble.setPosX(((orgX/ballSize)-1)*ballSize+halfBall);
                    }
                }else if(bubble.getPosY()>0&&result[6]!=null){//Check if x exists

                    if(result[3]==null&&(bubble.getPosX()-ballSize)>=(margin+halfBall)){

                        bubble.setPosX(bubble.getPosX()-ballSize);

                        searching=false;
                    }else if(result[2]==null&&(bubble.getPosX()+ballSize)<=(screenWidth-margin)){

                        bubble.setPosX(bubble.getPosX()+ballSize);

                        searching=false;
                    }else{

                        /**
                         * There is no way to avert this from being true when no space is available
                         */
                        bubble.setPosX(((bubble.getPosX()/ballSize)*ballSize)+halfBall);

                        searching=false;
                    }
                }else{
                    searching=false;
                }

        }while(searching);
        //check if its out of bounds in the x axis
        if(bubble.getPosX()>margin+(ballSize*(columns-1))+halfBall){
            // Odd-row cells run from margin+halfBall up to six columns further, for example
            // 36..132 for margin 28 and ballSize 16.
            bubble.setPosX(margin+(ballSize*(columns-1))+halfBall);

        }
        if(bubble.getPosX()<margin+halfBall){
            bubble.setPosX(margin+halfBall);

        }
    }//end odd check

    }//end the function

    /**
     * Marks the ball and its connected balls of the same color; once more than two
     * are connected, the differently colored neighbours are set falling and marked
     * @param ball
     */
    public void popMatches(Bubble ball){
        matchCount+=1;
        ball.setAttached(true);//the new popping ball is attached
        //Check for the neighbors
        Bubble[] result=neighbors(ball);

        if(result!=null){

            // Index 6 is skipped because, once the shot has joined balls, neighbors reports the
            // ball itself there. attached doubles as the visited mark, so each ball is counted
            // once.
            for(int k=0;k<result.length-1;k++){
            if(result[k]!=null){
            if(!result[k].isAttached()){
                        if(result[k].getColor().equals(ball.getColor())){
                           popMatches(result[k]);
                           }
                        }
                       }
                    }
            }

			//check if the balls is more than 2
                        if(matchCount>2){
                            // Three or more connected balls of one colour start the pop animation.
                            // A smaller group keeps attached set only until paint's idle branch
                            // clears it.
                            popping=true;

			    noKeyHeld=true;

                            if(result!=null){
                                // Differently coloured balls touching this ball are set falling
                                // and marked, and these flags feed the later reachesTop search.
                                for(int c=0;c<result.length-1;c++){
                                    if(result[c]!=null){
                                       if(!result[c].getColor().equals(ball.getColor())){
                                          result[c].setFalling(true);
                                          result[c].setMarked(true);
                                        }
                                    }
                                }
                            }

                        }



    }

    /**
     * Check if its column reaches the top
     * @param ball
     * @return true if the ball is connected to the top row
     */
    private synchronized boolean reachesTop(Bubble ball){
        // Depth-first search from a loose ball to any ball in row 0. attached marks a ball as
        // visited and marked records that it was searched. falling starts true and is cleared on
        // each ball along a path that reaches the top.
        ball.setAttached(true);
        ball.setFalling(true);
        ball.setMarked(true);//mark it for it has been searched through
        if(ball.getPosY()==0){
            //ball touches!

            ball.setFalling(false);
            return true;
        }

        Bubble[] result=neighbors(ball);

        // Index 6 is skipped; it holds the ball itself.
        for(int k=0;k<result.length-1;k++){
            if(result[k]!=null){
               if(result[k].getPosY()==0){
                  result[k].setFalling(false);
                  ball.setFalling(false);
                    return true;
               }
                /**
                 * the 2nd conditional is a sign that we are on open ground
                 */
            if(result[k].isFalling()==result[k].isMarked()&&!result[k].isAttached()){
                    // Recurses only into unvisited neighbours whose falling and marked flags
                    // agree.
                    if(reachesTop(result[k])){
                      ball.setFalling(false);//held
                      result[k].setFalling(false);//neighbour is held as well
                      return true;
                    }
               }else{

            // A searched neighbour that is held by the top also holds this ball. A neighbour
            // still being searched, or already found falling, is passed over and the remaining
            // neighbours are checked.
            if(result[k].isAttached()&&result[k].isMarked()&&!result[k].isFalling()){
                        ball.setFalling(false);//held by a searched neighbour
                        return true;
                    }else if(result[k].isAttached()&&result[k].isMarked()&&result[k].isFalling()){
                        continue;//being searched or found falling

                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the neighbors of the current ball
     * @param ball
     * @return neighbours, index 6 holds a ball at exactly the same position
     */
    private Bubble[] neighbors(Bubble ball){
        // Slots by probe point for a ball at (x, y) of size b: 0 up-left (x, y-b/2), 1 up-right
        // (x+b, y-b/2), 2 right (x+1.5b, y+b/2), 3 left (x-b/2, y+b/2), 4 down-right (x+b,
        // y+1.5b), 5 down-left (x, y+1.5b), 6 exactly the same position. Slots with no ball stay
        // null.
        Bubble[] nbrs=new Bubble[7];
        int ballX=ball.getPosX();
        int ballY=ball.getPosY();
        int occupied=0;

        // A probe point must lie strictly inside another ball's box. Because of the else-if chain
        // each ball fills at most one slot, and a later match for the same slot replaces the
        // earlier one.
        for(int k=0;k<balls.size();k++){
            /**
             * Check each neighbour
             */
            

                if((ballX-ballSize/2)>((Bubble)balls.elementAt(k)).getPosX()&&
                    ((ballX-ballSize/2))<((Bubble)balls.elementAt(k)).getPosX()+ballSize&&
                    ((ballY+(ballSize/2))>((Bubble)balls.elementAt(k)).getPosY()&&
                    (ballY+(ballSize/2))<((Bubble)balls.elementAt(k)).getPosY()+ballSize)){

                    nbrs[3]=(Bubble)balls.elementAt(k);
                    occupied+=1;

                }else  if((ballX)>((Bubble)balls.elementAt(k)).getPosX()&&
                    ((ballX)<((Bubble)balls.elementAt(k)).getPosX()+ballSize&&
                    (ballY-(ballSize/2))>((Bubble)balls.elementAt(k)).getPosY()&&
                    (ballY-(ballSize/2))<((Bubble)balls.elementAt(k)).getPosY()+ballSize)){

                    nbrs[0]=(Bubble)balls.elementAt(k);
                    occupied+=1;

                }else  if((ballX+ballSize)>((Bubble)balls.elementAt(k)).getPosX()&&
                    ((ballX+ballSize)<((Bubble)balls.elementAt(k)).getPosX()+ballSize&&
                    (ballY-(ballSize/2))>((Bubble)balls.elementAt(k)).getPosY()&&
                    (ballY-(ballSize/2))<((Bubble)balls.elementAt(k)).getPosY()+ballSize)){

                    nbrs[1]=(Bubble)balls.elementAt(k);
                    occupied+=1;

                }else if((ballX+ballSize+(ballSize/2))>((Bubble)balls.elementAt(k)).getPosX()&&
                    ((ballX+ballSize+(ballSize/2))<((Bubble)balls.elementAt(k)).getPosX()+ballSize&&
                    (ballY+(ballSize/2))>((Bubble)balls.elementAt(k)).getPosY()&&
                    (ballY+(ballSize/2))<((Bubble)balls.elementAt(k)).getPosY()+ballSize)){

                    nbrs[2]=(Bubble)balls.elementAt(k);
                    occupied+=1;

                }else  if((ballX+ballSize)>((Bubble)balls.elementAt(k)).getPosX()&&
                    ((ballX+ballSize)<((Bubble)balls.elementAt(k)).getPosX()+ballSize&&
                    (ballY+ballSize+(ballSize/2))>((Bubble)balls.elementAt(k)).getPosY()&&
                    (ballY+ballSize+(ballSize/2))<((Bubble)balls.elementAt(k)).getPosY()+ballSize)){

                    nbrs[4]=(Bubble)balls.elementAt(k);
                    occupied+=1;

                }else  if((ballX)>((Bubble)balls.elementAt(k)).getPosX()&&
                    ((ballX<((Bubble)balls.elementAt(k)).getPosX()+ballSize&&
                    (ballY+ballSize+(ballSize/2))>((Bubble)balls.elementAt(k)).getPosY()&&
                    (ballY+ballSize+(ballSize/2))<((Bubble)balls.elementAt(k)).getPosY()+ballSize)))
                    {

                    nbrs[5]=(Bubble)balls.elementAt(k);
                    occupied+=1;

                }else if(ballX==((Bubble)balls.elementAt(k)).getPosX()&&
                    ballY==((Bubble)balls.elementAt(k)).getPosY()){
                    //ball sits exactly on another ball
                    nbrs[6]=(Bubble)balls.elementAt(k);

                }
            // Stops scanning after six probe hits; a slot 6 match is not counted.
            if(occupied>5){
                break;//exit loop
            }



        } // end of loop

        return nbrs;
    }

    /**
     * Checks the collison between the flying shot ball and other balls
     * @param dx
     * @param dy
     * @return
     */
    private synchronized boolean collides(int dx,int dy){

        for(int i=0;i<balls.size();i++){
            /**
             * Check each
             */
            Bubble ball1=(Bubble)balls.elementAt(i);

                // Tests the shot's next position. One of two probe points, ballSize/3 in from each
                // side (5 and 11 for a 16 pixel ball), must lie in the other ball's width, and the
                // next top edge in its height. Callers pass stepX as dx and stepY as dy, so dy
                // is subtracted to move up.
                if((bubble.getPosX()+dx+ballSize-(ballSize/3)>=ball1.getPosX()&&
                    bubble.getPosX()+dx+ballSize-(ballSize/3)<=ball1.getPosX()+ballSize||
                    bubble.getPosX()+dx+(ballSize/3)>=ball1.getPosX()&&
                    bubble.getPosX()+dx+(ballSize/3)<=ball1.getPosX()+ballSize)&&
                    bubble.getPosY()-dy>=ball1.getPosY()&&
                    bubble.getPosY()-dy<=ball1.getPosY()+ballSize){

                    //jump out of here
                   return true;

                }

        }
    return false;
    }


    /**
     * Draw a cannon and draw the combination of balls
     * @param g Graphics
     */
private void drawCannon(Graphics g){
    g.setColor(255,255,255);

    //draw the border line
    g.drawLine(margin,cannonY+(cannonSize/4)+1,
               screenWidth-margin,cannonY+(cannonSize/4)+1);
    
    // Translates the origin to the cannon centre, and the caller has to undo this. The border line
    // above sits at cannonY+4 for cannonSize 14.
    g.translate(screenWidth/2,cannonY);//get the real center of the screen in the width

    //Draw the base of the cannon
    g.drawLine(-cannonSize/2,-cannonSize/4,-cannonSize/2,cannonSize/4);
    g.drawLine((cannonSize/2),-cannonSize/4,cannonSize/2,cannonSize/4);

    //draw the barrel
    g.drawLine(0,-cannonSize/4,cos(aimAngle)*aimLength/SCALE,-cannonSize/4-sin(aimAngle)*aimLength/SCALE);
    // The barrel end is aimLength times the unit vector, with y negated because screen y grows
    // downward. At aimAngle 90 with cannonSize 14 the end is (0, -18). This second line, one pixel
    // to the right, thickens the barrel.
    g.drawLine(1,-cannonSize/4,cos(aimAngle)*aimLength/SCALE+1,-cannonSize/4-sin(aimAngle)*aimLength/SCALE);

    // The next bubble shows in the cannon only while no shot is flying; codes 1..4 match
    // RED..BLUE.
    if(!shotInFlight){
        //put in a new bubble
        if (color==RED){
    	g.drawImage(redBubble,-redBubble.getWidth()/2,-redBubble.getHeight()/2,Graphics.TOP|Graphics.LEFT);
        }else if(color==YELLOW){
        g.drawImage(yellowBubble,-yellowBubble.getWidth()/2,-yellowBubble.getHeight()/2,Graphics.TOP|Graphics.LEFT);
        }else if(color==GREEN){
        g.drawImage(greenBubble,-greenBubble.getWidth()/2,-greenBubble.getHeight()/2,Graphics.TOP|Graphics.LEFT);
        }else if(color==BLUE){
        g.drawImage(blueBubble,-blueBubble.getWidth()/2,-blueBubble.getHeight()/2,Graphics.TOP|Graphics.LEFT);
        }

    }


}

    
    /**
     * Colour codes stored in grid and color, where 0 marks an empty cell.
     */
    public static final int BLANK=0;
    public static final int RED=1;
    public static final int YELLOW=2;
    public static final int GREEN=3;
    public static final int BLUE=4;

    int stepY;
    int stepX;
    /**
     * Called when a key is pressed.
     */
    public void keyPressed(int keyCode){
        // Aiming and firing are ignored while a shot flies or balls are popping or dropping.
        if(!popping&&!shotInFlight&&!gameOver&&!dropping){

           // Setting noKeyHeld false makes run() repeat the held key every tick until keyReleased.
           noKeyHeld=false;
        lastKey=keyCode;
        switch (getGameAction(keyCode)){
            case 0://not a game key, check the number keys
                switch(keyCode){
                    case KEY_NUM4:
                        // Number keys step one degree here, while run() repeats them in steps of
                        // three.
                        if(aimAngle<160){
                        aimAngle++;
                        }
                        repaint();//don't wait!
                        return;

                    case KEY_NUM6:
                        if(aimAngle>20){
                        aimAngle--;
                        }
                        repaint();//don't wait!
                        return;

                    default:
                        return;
                }

            case LEFT:
                    // Steps of 3 from 90 end at 162 or 18 at the extremes, and the next press sets
                    // them to 160 or 20.
                    if(aimAngle<160){
                    aimAngle+=3;
                    }else if(aimAngle>160){
                    aimAngle=160;//maximum 160 degrees
                    }
                   repaint();
                break;

            case RIGHT:
                    if(aimAngle>20){
                    aimAngle-=3;
                    }else if(aimAngle<20){
                    aimAngle=20;//minimum 20 degrees
                    }
                    repaint();//don't wait!
                break;

            /**
             *check if its game over
             */

            case FIRE:
                // FIRE serves three states: it shoots while playing, starts the next level after a
                // clear, and retries after a lost life.
                if(!gameOver&&!levelCleared&&!lostLife){

                    if(color==RED){

                        bubble=new Bubble(this,screenWidth/2-(redBubble.getWidth()/2),cannonY-(redBubble.getHeight()/2),redBubble,"red");

                    }else if(color==YELLOW){

                        bubble=new Bubble(this,screenWidth/2-(yellowBubble.getWidth()/2),cannonY-(yellowBubble.getHeight()/2),yellowBubble,"yellow");

                    }else if(color==GREEN){

                        bubble=new Bubble(this,screenWidth/2-(greenBubble.getWidth()/2),cannonY-(greenBubble.getHeight()/2),greenBubble,"green");

                    }else if(color==BLUE){
                            bubble=new Bubble(this,screenWidth/2-(blueBubble.getWidth()/2),cannonY-(blueBubble.getHeight()/2),blueBubble,"blue");

                    }
                //Get the angle to fire
                x=screenWidth/2-(yellowBubble.getWidth()/2);
                y=cannonY-(greenBubble.getHeight()/2);
                // angle is a copy of aimAngle, so wall bounces can flip it without turning the
                // barrel.
                angle=aimAngle;

                //Get the coordinate to fire
                stepX=shotSpeed*cos(angle)/12/SCALE;
                stepY=shotSpeed*sin(angle)/12/SCALE;

                //Store the Left over by Sub pixel engine
                xRemainder=shotSpeed*cos(angle)/12-(stepX*SCALE);
                yRemainder=shotSpeed*sin(angle)/12-(stepY*SCALE);
                
                shotInFlight=true;

                    //pick the color of the next bubble
                    do{
                         // The next colour is chosen at once and appears in the cannon when this
                         // shot ends.
                         color=(short)randomBelow(5);
                    }while(color==BLANK||color==5);


                }
                /**
                 * Check if that game level was succesfully completed
                 * We have since loaded another level
                 */
                else if(levelCleared){
                    // Clearing the last level also sets gameOver, and keyPressed ignores keys
                    // then, so level never passes cellsPerLevel.length here.
                    level++;
                    cannonY=screenHeight-20;
                    loadLevel();

                    levelCleared=false;
                    repaint();
                }
                
                else if(lostLife){
                    // ttl drops before resetGame, and lostLife is still true inside it, so the
                    // level and its stored layout are kept.
                    ttl--;
                    resetGame();
                    lostLife=false;
                    repaint();

                }
                
                break;

            }

        }//game over check
            
        }



    /**
     * Called when a key is released.
     */
    public void keyReleased(int keyCode){
	noKeyHeld=true;

    }

    /**
     * Called when an Item has been pressed.
     */
    public void commandAction(Command command, Displayable displayable){

        //check for the correct menu key
        if (command == menuCommand) {
            //display the menu
            AppMain.displayHolder.display.setCurrent(AppMain.menu);
        }else	if (command == restartCommand) {
            // If a life-lost screen is showing, resetGame keeps the current level.
            resetGame();

	}

    }

    /**
     * Compute and return the cosine of angle expressed in degrees,
     * scaled by 100000.
     */

    static int cos(int degrees){
        // Folds any angle down to -360000 degrees into 0..359 before the lookup, because Java's %
        // keeps the sign of a negative left operand. For example, sin(20) calls cos(-70), and
        // 359930 % 360 = 290.
        degrees = (degrees+360000) % 360;

        // TABLE_COS[k] holds cos(k degrees) scaled by 100000 for k in 0..90, so each quadrant maps
        // to an index in that range. An angle of 290 reads TABLE_COS[70] = 34202, about 0.342.
        if (degrees >= 270)
            return TABLE_COS[360-degrees];
        if (degrees >= 180)
            return -TABLE_COS[degrees-180];
        if (degrees >= 90)
            return -TABLE_COS[180-degrees];
        return TABLE_COS[degrees];
    }


    static int sin(int degrees){
        // Shifting by 90 degrees turns the cosine lookup into a sine, so sin(90) = cos(0) =
        // 100000.
        return cos(degrees - 90);
    }

    public void showNotify(){
        // Clears the pause and wakes run() from lock.wait.
        paused = false;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public void hideNotify(){
            super.hideNotify();
            // run() reads this flag at the top of its next tick.
            paused = true;
    }




/**
 * Main game loop
 */
    public void run(){

        // One tick every 50 ms, about 20 ticks per second.
        while (true){
            try{
                // Pause
                // The flag is read under lock, so a showNotify that comes before the wait is not
                // lost.
                synchronized (lock){
                    // Waits on lock until showNotify wakes it.
                    if (paused){
                        lock.wait();
                    }
                }
                
                /**
                 * Look for the keys held
                 */
                if(!noKeyHeld){
                    // While a key is held, its aim step repeats every tick.
                    switch (getGameAction(lastKey)){
                        case LEFT:
                            if(aimAngle<160){
                            aimAngle+=3;
                            }else if(aimAngle>160){
                            aimAngle=160;//maximum 160 degrees
                            }
                            repaint();//don't wait!

                        break;

                        case RIGHT:
                            if(aimAngle>20){
                            aimAngle-=3;
                            }else if(aimAngle<20){
                            aimAngle=20;//minimum 20 degrees
                            }
                            repaint();//don't wait!

                        break;

                        case 0://not a game key, check the number keys
                            switch(lastKey){
                                case KEY_NUM4:

                                    if(aimAngle<160){
                                    aimAngle+=3;
                                    }else if(aimAngle>160){
                                    aimAngle=160;//maximum 160 degrees
                                    }
                                    repaint();//don't wait!

                                break;

                                case KEY_NUM6:
                                if(aimAngle>20){
                                    aimAngle-=3;
                                    }else if(aimAngle<20){
                                    aimAngle=20;//minimum 20 degrees
                                    }
                                    repaint();//don't wait!

                                break;
                            }

                        break;

                    }


                }
                
               if(balls.size()>0){

                   // The cannon line rises 5 pixels after every 451 ticks (about 22 seconds), at
                   // most level times per level, and never during an animation.
                   if(endTicks<100&&dropCount<level&&!popping&&!dropping){
                      dropTicks++;
                      if(dropTicks>450){//every 450 ticks the cannon line moves up
                          dropCount++;
                          dropTicks=0;
                          cannonY -= 5;
                      }
                   }
                   repaint();
               }//balls size

                
                repaint();
               // After the last level the end screen stays for 100 ticks (about 5 seconds), then
               // GameOverScreen is shown; transitioned keeps this from repeating.
               if(gameOver&&level>=cellsPerLevel.length&&!transitioned) {//ends the game within this scope

						if(endTicks>=100){
                                                transitioned=true;

						GameOverScreen screen = new GameOverScreen(score);

						AppMain.displayHolder.display.setCurrent(screen);
						}else{
                                                endTicks+=1;

						}
					}

                Thread.sleep(50);

            }catch (Exception ex){}
        }



    }

    /**
     * Returns a random number below the value passed
     * @param max int
     * @return int
     */
    private int randomBelow(int max){
        // The left shift followed by an unsigned right shift clears the sign bit, so the result
        // lies in 0..max-1 even for Integer.MIN_VALUE. With max 5, the callers' loops keep only
        // 1..4, the colour codes.
        return (rand.nextInt() << 1 >>> 1) % max;
    }
}
