/*
 * Declares the transport a reader talks through: open it, send a message whole or paced, receive
 * into a buffer at an offset, then close.
 */
package com.elrono.datacollection.rfid;

interface IReaderConnection
{
    void open() throws BasicReaderException;
    
    void send(byte[] message) throws BasicReaderException;
    
    void sendWithDelay(byte[] message) throws BasicReaderException;
    
    int receive(byte[] buffer, int offset) throws BasicReaderException;
    
    int receive(byte[] buffer, int offset, int length) throws BasicReaderException;
    
    void close() throws BasicReaderException;
}
