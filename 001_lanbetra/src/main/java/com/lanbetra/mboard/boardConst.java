package com.lanbetra.mboard;

// common type of the board servlets: MessageBoard and AdminBoard
public interface boardConst
{
}
