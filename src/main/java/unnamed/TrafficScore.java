/*
 * Holds one traffic score point: coordinates, a count and a numeric level parsed from a colour
 * string.
 */
package unnamed;

/**
 * Балл пробок в точке.
 */
public final class TrafficScore {

	public final double latitude;
	public final double longitude;
	public final int count;
	public final int level;
	
	TrafficScore(double latitude, double longitude, int count, String levelStr){
		this.latitude = latitude;
		this.longitude = longitude;
		this.count = count;
		        
        // red, yellow and green map to 1, 2 and 3; any other value, including "false" and null,
        // gives 4.
        if("red".equals(levelStr)) {
        	this.level = 1;
        }
        else if("yellow".equals(levelStr)){
        	this.level = 2;
        }
        else if("green".equals(levelStr)){
        	this.level = 3;
        }
        else if("false".equals(levelStr)){
        	this.level = 4;
        }
        else { // если пришло значение отличное от red, yellow, green, то проставляется gray
        	this.level = 4;
        }
          
        // подпись к баллу
        StringBuilder sb = new StringBuilder(11);
        // The label depends on count: a negative count gives its own text, otherwise a base word
        // takes one suffix for 2 to 4, another for 0 or 5 and above, and none for 1.
        if(this.count < 0 || this.level == 0) {
			sb.append("\u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445");
		}
        else{
        	sb.append("\u0431\u0430\u043b\u043b");
        	if(this.count >= 2 && this.count <= 4){
        		sb.append("\u0430");
			}
        	else if(this.count == 0 || this.count >=5){
        		sb.append("\u043e\u0432");
			}
        }
	}

}
