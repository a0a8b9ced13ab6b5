/*
 * Thins a list of points in place while keeping the first and last: drops interior points under 20
 * cross-track from the first-to-last line, then points under 30 from their predecessor, then trims
 * to 20 points.
 */
package de.ralsafen.adlconnect;

import java.util.ArrayList;

public class FPLFilter {
	
	public static void filter(ArrayList<double[]> fpl){
		for(int i=1;i<(fpl.size()-1);i++){
			if(GreatCircleMath.crossTrackDistance(fpl.get(0)[0], fpl.get(0)[1], fpl.get(fpl.size()-1)[0], fpl.get(fpl.size()-1)[1], fpl.get(i)[0], fpl.get(i)[1])<20){
				fpl.remove(i);
				i--;
			}
		}
		for(int i=1;i<(fpl.size()-1);i++){
			if(GreatCircleMath.distance(fpl.get(i-1)[0], fpl.get(i-1)[1], fpl.get(i)[0], fpl.get(i)[1])<30){
				fpl.remove(i);
				i--;
			}
		}
		while(fpl.size()>20){
			fpl.remove(fpl.size()-2);
		}
	}
	
}
