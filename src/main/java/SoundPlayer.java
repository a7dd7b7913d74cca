/*
 * Plays game sounds through MMAPI from a small request queue that tick drains one entry per call.
 * A sound is a byte ID that indexes parallel tables for resource name, format, player slot, loop
 * count and volume. Sounds that share a slot replace each other's Player. Queue values other than
 * sound IDs are commands: 63 stops everything and 64 or more stops sound (value - 64).
 * setSoundData and setVolumes must be called before tick plays anything. release closes every
 * player and pauses the queue, and resume requeues the last looping sound and waits a few ticks
 * before play continues.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener
{
   /**
    * Four player slots, indexed through playerIndex; each holds at most one realized sound at a
    * time.
    */
   private Player[] players;
   private static final String[] mimeTypes;
   private static final String[] fileExtensions;
   private byte[] soundFormats;
   private byte[] loopCounts;
   private byte[] soundNames;
   private byte[] playerIndex;
   private byte[] volumes;
   /**
    * For each player slot, the sound ID last started on it, used to tell whether a slot's Player
    * belongs to a given sound.
    */
   private byte[] playingSound;
   /**
    * ID of the most recent sound started with a loop count other than 1, or -1; resume restarts
    * it.
    */
   private byte lastLooped;
   /**
    * Pending requests; index 0 is next, -1 marks an empty entry, and queueSize is the index of the
    * last entry, or -1 when empty.
    */
   private byte[] queue;
   private byte queueSize;
   private boolean paused;
   /**
    * Number of tick calls to skip after resume before the queue is served again.
    */
   private byte resumeDelay;
   private byte masterVolume;
   private boolean retryEnabled;
   /**
    * Polls of roughly 1 ms each while waiting for a state change: up to MAX_WAIT when stopping or
    * realizing, up to MAX_START when starting.
    */
   private static final int MAX_WAIT = 10;
   private static final int MAX_START = 2;

   public SoundPlayer()
   {
      lastLooped = -1;
      retryEnabled = true;
      players = new Player[4];
      playingSound = new byte[4];
      // These defaults are placeholders of 15 entries; setSoundData and setVolumes replace them
      // with the caller's arrays.
      playerIndex = new byte[15];
      loopCounts = new byte[15];
      volumes = new byte[15];
      queue = new byte[5];
      clearQueue();
   }

   public final void setSoundData(byte[] formats, byte[] sndNames, byte[] playerIndex, byte[] loopCounts)
   {
      soundFormats = formats;
      soundNames = sndNames;
      this.playerIndex = playerIndex;
      this.loopCounts = loopCounts;
   }

   public final void tick()
   {
      if (paused)
         return;
      
      // After resume sets 16, ticks 1 to 15 return here and the 16th goes on. Resetting to 0 stops
      // the byte from counting down below zero on later ticks.
      if (--resumeDelay > 0)
         return;
      
      resumeDelay = 0;
      
      // Stop all sounds
      if ((queueSize >= 0) && (queue[0] == 63))
      {	            	
         dequeue();
         stopAll();
      }
      else
         // Stop single sound
         if ((queueSize >= 0) && (queue[0] >= 64))
         {	            		
            // Stop commands encode the sound as its ID plus 64, so 70 stops sound 6.
            stopSound((byte)(dequeue() - 64));
         }
         else
            // Play sound
            if ((queueSize >= 0) && (!isPlaying(queue[0])))
            {	                	
               byte snd = dequeue();
               
               if ((preparePlayer(snd)) || (!retryEnabled))            	
               {		                	    
                  try
                  {
                     // A player with no volume control plays at its own level.
                     VolumeControl volume = (VolumeControl)players[playerIndex[snd]].getControl("VolumeControl");
                     if (volume != null)
                        volume.setLevel((volumes[snd] * masterVolume) / 100);

                     // With retry on, a failed prepare or start requeues the sound at the tail so
                     // a later tick tries again.
                     if ((!startPlayer(snd)) && (retryEnabled))
                        enqueue(snd);
                  } 
                  catch (Exception e)
                  {
                  }
               } 
               else
                  if (retryEnabled)
                     enqueue(snd);
            }
   }

   public final void enqueue(byte sound)
   {
      // When the queue is full, the newest request overwrites the last entry instead of growing
      // the queue.
      if (++queueSize > queue.length - 1)
         queueSize = (byte) (queue.length - 1);

      queue[queueSize] = sound;
   }

   public final void enqueueIfIdle(byte sound)
   {
      boolean mustEnqueue = true;

      // Requeuing is skipped only when the sound's slot is playing and holds this same sound.
      if ((isPlaying(sound)) && (playingSound[playerIndex[sound]] == sound))
         mustEnqueue = false;

      if (mustEnqueue)
         enqueue(sound);
   }

   private void clearQueue()
   {
      for (int i = 0; i < queue.length; i++)
         queue[i] = -1;

      queueSize = -1;
   }


   public final void stopAll()
   {
      for (int i = 0; i < players.length; i++)
      {
         if (players[i] != null)
            stopPlayer(i);
      }

      clearQueue();
      // Forgetting the looping sound keeps resume from restarting it after a full stop.
      lastLooped = -1;
   }

   public final void stopSound(byte sound)
   {
      stopPlayer(playerIndex[sound]);
   }

   public final void setVolumes(byte[] values)
   {
      volumes = values;
   }

   public final void setMasterVolume(byte level)
   {
      masterVolume = level;
   }

   public final void resume()
   {
      if (lastLooped != -1)
      {
         // The slot is emptied so preparePlayer builds a new Player, since release has already
         // closed the old one.
         players[playerIndex[lastLooped]] = null;
         enqueue(lastLooped);
      }
      resumeDelay = 16;
      paused = false;
   }

   public final void release()
   {
      byte lastLoopedPosition = -1;

      // stopAll clears lastLooped, so the value is saved here and restored after the players are
      // closed.
      if (lastLooped >= 0) 
         lastLoopedPosition = lastLooped;

      stopAll();

      for (int i = 0; i < players.length; i++)
         if ((players[i] != null) && (players[i].getState() != Player.CLOSED))
         {
            players[i].close();
            players[i] = null;
         }

      lastLooped = lastLoopedPosition;
      paused = true;
   }

   private void stopPlayer(int slot)
   {
      try
      {
         if ((players[slot] != null) && (players[slot].getState() != Player.CLOSED))
         {
            players[slot].stop();

            // Waits up to about 11 ms for the player to leave STARTED before returning.
            for (int j = 0; (j <= MAX_WAIT) && (players[slot].getState() == Player.STARTED); j++)
               Thread.sleep(1L);
         }
      }
      catch (Exception e)
      {
      }
   }

   private byte dequeue()
   {
      int i;
      byte element = queue[0];

      for (i = 0; i < queue.length - 1; i++)
         queue[i] = queue[i + 1];

      queue[queue.length - 1] = -1;

      // queueSize never drops below -1, so dequeuing an empty queue just returns -1.
      queueSize = (byte) ((queueSize - 1) < -1 ? -1 : queueSize - 1);

      return element;
   }

   private boolean preparePlayer(int slot)	
   {
      try
      {
         // A new Player is built when the slot is empty or holds a different sound; otherwise the
         // existing one is reused.
         if (players[playerIndex[slot]] == null || slot != playingSound[playerIndex[slot]])
         {
            if (players[playerIndex[slot]] != null)
               players[playerIndex[slot]].close();

            players[playerIndex[slot]] = null;
            System.gc();	                 
            Thread.sleep(1L);

            // Resource names are numbers: for example, sound name 7 with format 0 loads "/7.mid"
            // as audio/midi.
            players[playerIndex[slot]] = createPlayer(("/"
                  + soundNames[slot] + fileExtensions[soundFormats[slot]]),
                  mimeTypes[soundFormats[slot]]);

            players[playerIndex[slot]].realize();

            for (int i = 0; (i <= MAX_WAIT) && (players[playerIndex[slot]].getState() != Player.REALIZED); i++)
            {
               // Reaching the last poll without REALIZED reports failure, and tick then requeues
               // the sound if retry is on.
               if (i == MAX_WAIT) 
                  return false;
               else 
                  Thread.sleep(1L);
            }

            players[playerIndex[slot]].prefetch();

            return true;
         }
         else
            if ((players[playerIndex[slot]].getState() == Player.REALIZED)|| (players[playerIndex[slot]].getState() == Player.PREFETCHED))
               return true;
            else
               return false;
      }
      catch (Exception e)
      {
         return false;
      }
   }


   private boolean startPlayer(byte slot)
   {
      try
      {
         // The loop count is changed only when it is not 1, since 1 is the Player default. In
         // MMAPI, -1 loops forever.
         if (loopCounts[slot] != 1)
            players[playerIndex[slot]].setLoopCount(loopCounts[slot]);
         
         players[playerIndex[slot]].start();
         
         for (int i = 0; (i <= MAX_START) && (players[playerIndex[slot]].getState() != Player.STARTED); i++)        		
            if (i == MAX_START)
               return false;
            else 
               Thread.sleep(1L);

         // The slot's owner is recorded only after the player reaches STARTED, so a failed start
         // leaves playingSound unchanged.
         playingSound[playerIndex[slot]] = slot;          		

         if (loopCounts[slot] != 1)
            lastLooped = slot;

         return true;
      }
      catch (Exception e)
      {
         return false;
      }
   }

   private Player createPlayer(String file, String type)
   {
      try
      {
         // A missing resource or unsupported type yields null, and the caller's realize call then
         // throws and fails.
         return Manager.createPlayer(this.getClass().getResourceAsStream(file), type);
      } 
      catch (Exception e)
      {
         return null;
      }
   }

   private boolean isPlaying(int sound)
   {
      if ((players[playerIndex[sound]] != null)
            && (players[playerIndex[sound]].getState() == Player.STARTED))
         return true;
      else
         return false;
   }

   public final void playerUpdate(Player player, String event, Object eventData)
   {
      byte endedSlot;
      int i;

      try
      {
         // When a player reports END_OF_MEDIA, the sound last started on its slot is queued again.
         if (event == PlayerListener.END_OF_MEDIA)
         {	                
            endedSlot = -1;
            
            for (i = 0; i < players.length; i++)        			
               if (players[i] == player)
               {
                  endedSlot = (byte) i;
                  break;
               }

            if (endedSlot != -1)
               enqueue(playingSound[endedSlot]);
         }
      } 
      catch (Exception e)
      {
      }
   }

   static
   {
      // soundFormats holds the index into both arrays, so their order must match.
      mimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/amr" };
      fileExtensions = new String[] { ".mid", ".wav", ".amr" };
   }
}
