/*
 * Receives the Configuration after it has changed.
 */
package com.evtatec.iink;

public interface IConfigurationListener
{
  void configurationChanged(Configuration configuration);
}
