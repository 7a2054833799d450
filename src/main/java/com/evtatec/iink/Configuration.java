package com.evtatec.iink;

/**
 * @class Configuration
 */
public class Configuration extends ParameterSet
{
  /**
   * Listeners are held here and notified through configurationChanged; the native side is told
   * about this object in the constructor.
   */
  private ListenerList<IConfigurationListener> listeners = new ListenerList<>();

  Configuration(long nativeRef)
  {
    super(nativeRef);
    // Registers this Java object with the native configuration so native changes can reach
    // configurationChanged.
    NativeFunctions.setConfigurationListener(nativeRef, this);
  }

  /**
   * Add a listener that will be notified when the configuration has changed.
   * @param listener the listener to add.
   */
  public final void addListener(IConfigurationListener listener)
  {
    checkNotClosed();

    if(listeners == null)
      throw new IllegalStateException();

    listeners.add(listener);
  }

  /**
   * Remove a listener previously added with {@link #addListener}.
   *
   * @param listener the listener to remove.
   */
  public final void removeListener(IConfigurationListener listener)
  {
    checkNotClosed();

    if(listeners == null)
      throw new IllegalStateException();

    listeners.remove(listener);
  }

  final void configurationChanged()
  {
    // Tolerates a null list so a notification never throws, unlike addListener and removeListener.
    if(listeners != null)
    {
      listeners.forEach(new ListenerList.Consumer<IConfigurationListener>()
      {
        @Override
        public void accept(IConfigurationListener listener)
        {
          listener.configurationChanged(Configuration.this);
        }
      });
    }
  }
}
