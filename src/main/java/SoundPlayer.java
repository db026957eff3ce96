/*
 * Plays sounds on a background thread: play records the latest requested sound index and loop
 * count under a lock, and run polls that request, clearing it as it reads. For each request, run
 * stops and closes any current GameScreen.player, builds a new player from the matching entries of
 * GameScreen.soundStreams and soundTypes, and starts it; when nothing is pending it sleeps between
 * polls. Requests made before run picks one up replace each other, so only the last is played.
 */
import javax.microedition.media.Manager;

final class SoundPlayer implements Runnable {
   private static boolean running = false;
   private static int pendingSound = -1;
   private static int currentSound;
   private static int loopCount;
   private static final Object lock = new Object();

   public final void play(int soundIndex, int loops) {
      // State 400 is Player.STARTED, so requests are dropped while a sound is playing.
      if(GameScreen.player != null && GameScreen.player.getState() == 400) {
         System.out.println("return when channel is playing");
         return;
      }

      synchronized(lock) {
         pendingSound = soundIndex;
         loopCount = loops;
      }
   }

   public final void run() {
      running = true;
      System.out.println("============================: Start Sound Server");

      while(running) {
         try {
            int requested;
            int loops;
            synchronized(lock) {
               requested = pendingSound;
               loops = loopCount;
               // Resetting to -1 makes each request play only once.
               pendingSound = -1;
            }

            if(requested != -1) {
               System.out.println("============================: Create and Play Sound Server");
               currentSound = requested;
               System.out.println("====================================Stop sound in sound sever");

               try {
                  if(GameScreen.player != null) {
                     Thread.sleep(150L);
                     GameScreen.player.stop();
                     GameScreen.player.deallocate();
                     GameScreen.player.close();
                     GameScreen.player = null;
                  }
               } catch (Exception e) {
                  System.out.println("Exception Stop sound server");
               }

               // Rewinds the stored stream so the new player reads it from the start.
               GameScreen.soundStreams[currentSound].reset();
               GameScreen.player = Manager.createPlayer(GameScreen.soundStreams[currentSound], GameScreen.soundTypes[currentSound]);
               Thread.sleep(150L);
               GameScreen.player.realize();
               GameScreen.player.prefetch();
               GameScreen.player.setLoopCount(loops);
               GameScreen.player.start();
               continue;
            }

            try {
               // Idle poll interval; with frameRate 13 it is 1000 / 13 = 76 ms.
               Thread.sleep(1000 / SoundConfig.frameRate);
            } catch (Exception ignored) {
            }
         } catch (Exception e) {
            System.out.println("ERR3 SND: " + e);
         }
      }

      System.out.println("============================: end while");
   }
}
