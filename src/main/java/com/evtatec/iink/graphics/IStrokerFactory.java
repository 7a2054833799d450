package com.evtatec.iink.graphics;

/**
 * Makes the strokers that a renderer registers under a name.
 */
public interface IStrokerFactory
{
}
