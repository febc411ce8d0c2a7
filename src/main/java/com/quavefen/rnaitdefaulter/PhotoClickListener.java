package com.quavefen.rnaitdefaulter;

/** Told which photo of the grid was tapped. */
public interface PhotoClickListener
{
    void openPhoto(int position);
}
