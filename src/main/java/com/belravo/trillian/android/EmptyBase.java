package com.belravo.trillian.android;

//---------
public abstract class EmptyBase
//---------
{
}
