/**
 * Loops forever, applying any pending tick counter to setPosition2 with the elapsed ticks, then
 * sleeping on the game thread's monitor until notified.
 */
public final class TaskDispatcher implements Runnable{

    /**
     * Main loop of task dispatcher.
     */
    @Override
    public final void run(){
        while(true){

            // The counter is read, applied and reset under the monitor that the wait uses, so a
            // counter set and notified in between is neither missed nor overwritten.
            synchronized (GameMidlet.getGameThread()){
                // -1 means nothing is pending
                if(GameMidlet.getTickCounter() != -1){
                    GameMidlet.setPosition2(GameMidlet.getTickCounter(),GameMidlet.getElapsedTicks());   
                    // Resetting after applying means a wake-up without a new counter does nothing.
                    GameMidlet.setTickCounter(-1);
                }

                // Block until another thread notifies this monitor
                try{
                    // Any exception, including an interruption, is ignored and the loop continues.
                    GameMidlet.getGameThread().wait();                     
                }
                catch(Exception e){ }
            }
        }
    }
}
