/*
 * Splits and searches phrase text. A stateful tokenizer walks a buffer by a set of separator
 * characters, and static helpers build on it to match lists of names against a sentence. Names
 * written with bracketed comma lists are expanded into every combination by expandAnswerWildcards
 * through ExtractTokenizeOptions. FindOneStringOf then tries the names one by one against the
 * sentence padded with spaces, and hands names holding the $##.##$ placeholder to
 * cFindNumberMacroInSentence. SearchMultipleOf and FindSpanAllStringeOf split a space-separated
 * query into growing phrases and require each one to match at or after the end of the previous
 * match.
 */
package utility;

/**
 * Call SetSearch (or the two-argument constructor), then GetFirst once, then GetNext repeatedly.
 * m_nPos is the index just past the last separator consumed, and 0 means no token has been taken
 * yet.
 */
public class CStrTok {
    /**
     * Char copy of m_strBuf that GetNext scans; SetSearch rebuilds both together so they stay in
     * step.
     */
    private char[] m_pBufer;
    private String m_strBuf;
    private String m_strSep;
    private int m_nPos = 0;
	/**
	 * A zero in either length makes GetFirst and GetNext return the empty string.
	 */
	private int m_buffer_length=0;
	private int m_nsep_Length=0;
	

    /**
     * Leaves no buffer, so GetFirst and GetNext return "" until SetSearch runs.
     */
    public CStrTok() {
        m_nPos = 0;
    }
	
	public CStrTok( String lpszBuf,String lpstSep )
	{
		SetSearch( lpszBuf,lpstSep );
	}
	
	/**
	 * Index of the first char of strToSearchIn that occurs anywhere in seqSearchFor, or -1; e.g.
	 * ("ab;c,d", ",;") gives 2.
	 */
	private int findOneOf(String strToSearchIn, String seqSearchFor ){
		int 	i=0;
		
		for( i=0;i< strToSearchIn.length();i++)
			if( seqSearchFor.indexOf( strToSearchIn.charAt(i))!=-1 )
				return i;
			
		return -1;
	}
   
    public void SetSearch(String lpszBuf, String lpstSep ) {
		// Null arguments leave the earlier buffer and position as they were.
		if( lpszBuf ==null || lpstSep ==null )return;
        m_nPos = 0;
        // Each char of lpstSep is a separator on its own, not the string as a whole.
        m_strSep = lpstSep;
        m_strBuf = lpszBuf;
		m_nsep_Length = m_strSep.length();
		
		// With no separators the buffer is emptied, so no tokens come out and IsComplete is true
		// at once (0 >= 0).
		if( m_nsep_Length == 0) m_strBuf= "";

		m_pBufer = m_strBuf.toCharArray();
        m_buffer_length = m_strBuf.length();
    }
	
        
    /**
     * Scans from index 0 and works only on the first call after SetSearch; once m_nPos has moved,
     * it returns "". With no separator in the buffer the whole buffer is the token and the
     * tokenizer is complete.
     */
    public String  GetFirst() {
        
		// Local shadows the field; the field is reached through this.
		String	m_strBuf;
	if(m_buffer_length == 0 || m_nsep_Length==0 || m_nPos !=0  ) return("");
		
        
            int n = findOneOf( this.m_strBuf, m_strSep );
            if( n == -1 ){
				m_nPos = m_buffer_length;
				m_strBuf= this.m_strBuf;
            }else{
                // E.g. buffer "red,blue" with "," gives n 3, token "red", m_nPos 4. A leading
                // separator gives "" and m_nPos 1.
                m_strBuf = this.m_strBuf.substring( m_nPos, n);
                m_nPos = n+1; 
            }
        
        
        
        return m_strBuf;        
    }
	
	/**
	 * Returns "" both for an empty token between adjacent separators and at the end, so callers
	 * tell them apart with IsComplete. It also returns "" before GetFirst, while m_nPos is still
	 * 0.
	 */
	public String GetNext()
	{
		int i;
		String mStr;
		
		if(m_buffer_length ==0 || m_nPos==0 || m_nsep_Length==0 || m_nPos >= m_buffer_length ) return("");
		
		for(i=m_nPos;i<m_buffer_length;i++)
		{
			if( m_strSep.indexOf( m_pBufer[i] )!=-1 ) break;
		}
		// Continuing "red,blue": the scan from 4 finds no separator, so "blue" is returned and
		// m_nPos becomes 8. A trailing separator, as in "a,", leaves m_nPos at the length, so no
		// empty last token is produced.
		if( i < m_buffer_length )
		{
			mStr = m_strBuf.substring( m_nPos,i);
			m_nPos = i+1; 
		}		
		else
		{
			mStr = m_strBuf.substring( m_nPos,m_buffer_length);
			m_nPos = m_buffer_length;
		}
		return mStr;
	}
	
	/**
	 * Unread text after the last separator consumed; expandAnswerWildcards uses it to get what
	 * follows a closing bracket.
	 */
	public String GetRemainder()
	{
		return m_strBuf.substring( m_nPos,m_buffer_length);
	}

    public boolean IsComplete() {
		return (m_nPos >= m_buffer_length);
    }    
	/**
	 * Maps null to "" and passes any other string through.
	 */
	public static final String nonNull( String o )
	{
		if( o ==null )
			return("");
		return(o);
	}
	/**
	 * Trims whitespace, then removes at most one char from each end if that char is in sep, then
	 * trims again. E.g. (" |a|b| ", "|") gives "a|b", but "||a" only loses one bar.
	 */
	public static final String Trim( String str, String sep ){
		
		String str1 = str.trim();

		if( str1.length() ==0 )
			   return str1;
		if( sep.indexOf( (str1.substring(0,1)))!=-1 )
			str1 = str1.substring(1); 
		// Length check because dropping the first char can leave nothing, as with "|".
		if( str1.length()>0 && sep.indexOf( str1.substring(str1.length()-1,str1.length()))!=-1 )
			str1 = str1.substring(0,str1.length()-1); 
		str1 = str1.trim();
		
		return str1;
		
	}
	/**
	 * Same as Trim, but only at the end; e.g. ("red| ", "|") gives "red".
	 */
	public static final String TrimRight( String str, String sep ){
		
		String str1 = str.trim();

		if( str1.length() ==0 )
			   return str1;
		if( sep.indexOf( str1.substring(str1.length()-1,str1.length()))!=-1 )
			str1 = str1.substring(0,str1.length()-1); 
		str1 = str1.trim();
		
		return str1;
		
	}
	
	/**
	 * Same as Trim, but only at the start.
	 */
	public static final String TrimLeft( String str, String sep ){
		
		String str1 = str.trim();

		if( str1.length() ==0 )
			   return str1;
		if( sep.indexOf( str1.substring(0,1))!=-1 )
			str1 = str1.substring(1); 
		str1 = str1.trim();
		
		return str1;
		
	}
	
	/**
	 * Consumes one token: strOutput gets the token and strInput the rest. It returns false only
	 * when the trimmed input is empty. Unless nIgnoreQuotes is set, a double-quoted run at the
	 * very start is one token without its quotes; with no closing quote it is split at sep as
	 * usual, quote kept.
	 */
	private static final boolean TokenizeString(
		TokenRemainder inout,
		boolean nIgnoreQuotes,
		char szSep)
	{
		String strInput;
		boolean	bFoundToken = false;
		int i1,i2;
		String sep=String.valueOf(szSep);


		// Trimming here keeps runs of space separators from yielding empty tokens: "a  b" gives
		// "a", then " b" trims to "b".
		strInput = inout.strInput.trim();
		inout.strInput = "";
		inout.strOutput = "";
		if( "".equals(strInput))
			return bFoundToken;
		if( nIgnoreQuotes )
			i2=-1;
		else
			i2 = strInput.indexOf( "\"" );
		// Only a quote at index 0 counts; a quote later on is ordinary text.
		if( i2 == 0 )
		{
			/*  Set past the  quoted string  and  get the subsequent token */
			i1 = strInput.indexOf( "\"", i2+1 );
			if( i1!=-1 )
			{
				inout.strOutput = strInput.substring( i2+1, i1);
				inout.strInput = strInput.substring( i1+1);
				return true;
			}
		}
		i1 = strInput.indexOf( sep );
		if( i1!=-1 )
		{
			inout.strOutput =strInput.substring( 0,i1);
			inout.strInput = strInput.substring( i1+1);
		}
		else
		{
			inout.strOutput =strInput;
			inout.strInput = "";
		}
		bFoundToken = true;
		return bFoundToken;
	}
	/**
	 * Turns strInput into '\b'-joined cumulative phrases appended onto inout.strOutput. E.g. "a b
	 * c" with ' ' gives " a ", " a b ", " a b c ", joined by '\b'.
	 */
	private static final void TokenizeStringToArray( TokenRemainder inout,char szSep )
	{
		String[]strArray;
		TokenRemainder tr;
		boolean nIgnoreQuotes,bFound;
		int i,count=0,count1;


		// Quote handling is switched on only when the input holds a quote.
		if( inout.strInput.indexOf( "\"" )==-1 )
			nIgnoreQuotes=true;
		else
			nIgnoreQuotes=false;
		// The fixed array holds at most 60 phrases.
		strArray = new String[60];
		tr = new TokenRemainder( inout.strInput );
		/*  Make the 'Trim So Far'-(TSF) string */
		TokenizeString( tr,nIgnoreQuotes,szSep );
		strArray[count]= " " + tr.strOutput + " ";

		count1 = count;
		count++;
		bFound = TokenizeString( tr,nIgnoreQuotes,szSep );
		while( bFound )
		{
			// With '\b' as separator the entries are the bare tokens, not cumulative phrases.
			if( szSep == '\b' )
			{
				/*  Separator is the options separator itself: no TSF prefix */
				strArray[count++] = tr.strOutput;/*  Don't need the space in this case, no TSF for sure	*/
			}
			else
			{
				// count1 indexes the previous entry, so each phrase extends the one before it and
				// keeps its leading space.
				tr.strOutput = strArray[count1]+ tr.strOutput;
				/**  NEED TO ADD A SPACE so the "contains" doesn't match anything it wants just because its strung together! **/
				strArray[count++] =tr.strOutput+ " ";
			}
			bFound = TokenizeString( tr,nIgnoreQuotes,szSep );
			count1 = count - 1;
		}
		// '\b' goes between entries only, so callers can split the result back on it.
		for( i=0;i<count;i++ )
		{
			if( i!=0 )
			{
				/*  Join the options with an "out of band" char */
				String strOutput=inout.strOutput;
				inout.strOutput=(strOutput + "\b");/*  Options Separator */
			}
			String strOutput=inout.strOutput;
			inout.strOutput =(strOutput+ strArray[i]);
		}
	}
	
	
	private static final int expandAnswerWildcards(
			String[]	array,
			int		countStart,
			String strQuestion,
			String strPrefix)
		{
		int			questionLength,count,count1;
		boolean	bComma,bMore;
		String		s,strStart,strEnd,s2;
		CStrTok		t;
		boolean skipadd;

		count=countStart;
	
		// At first bComma means an outer group passed a prefix; later it is reused to mean the
		// start text is not empty.
		bComma = (strPrefix.length() > 0);
		s2=strQuestion.trim();
		/* Protect quoted commas so they are not taken as option separators */
		s2 = s2.replace( "','","#1#1#" );
		s2 = s2.replace( ", " ,"," );
		s2 = s2.replace( " ," ,"," );	
		// These make an empty option the token " ", which the loop below treats as leaving that
		// word out.
		s2 = s2.replace( ",,",", ," );
		s2 = s2.replace( "[,","[ ," );
		s2 = s2.replace( ",]",", ]" );
		if( s2.indexOf( '[' )!=-1 )
		{
			s2 = TrimLeft( s2," ");
			// With "[]" as separators, GetFirst gives the text before the first '[', GetNext gives
			// the options up to ']', and GetRemainder gives the rest, which may hold more groups.
			t = new CStrTok(s2,"[]");

			strStart = t.GetFirst();
				/* Options between the brackets, then the text after them */
				s2=t.GetNext();
				strEnd=TrimLeft( t.GetRemainder()," " );
				if(bComma) 
				{
					strStart = (strPrefix+' '+strStart).trim();
				}
				strStart=strStart.trim();
				strStart = strStart.replace( "  ", " " );
				questionLength=strEnd.length();
				bComma = (strStart.length()>0);
				// When the rest holds further groups, each option becomes a prefix for the
				// recursive call instead of being stored.
				bMore = ( questionLength != 0 && strEnd.indexOf( '[' )!=-1 );
				if( bComma ){ strStart=strStart+' ';}
				if( questionLength != 0 ) strEnd = " " +strEnd;
				t.SetSearch( s2,"," );
				s = t.GetFirst();

		
				while(true)
				{
					skipadd=false;
					if( !bMore )
					{
						if( questionLength != 0 )
						{
							if( bComma )
							{
								// The empty option joins start to end directly; substring(1) drops
								// strEnd's leading space because strStart already ends in one.
								if( s.length()==0 || " ".equals( s ) )
									s=strStart + strEnd.substring(1);
								else
									s = strStart + s + strEnd;
							}
							else
							{
								if( s.length()==0 || " ".equals( s) )
									s = strEnd.substring(1);
								else
									s = s + strEnd;
							}
						}
						else
						{
								if( bComma )
								{
									// With no end text, the trailing space added to strStart is
									// cut off.
									if( s.length()==0 || " ".equals( s) )
										s = strStart.substring(0,strStart.length()-1);
									else
										s = strStart + s ;
								}
								else if( s.length()==0 )
									skipadd=true;
						}
						// skipadd is set only when start, end and option are all empty, so count
						// does not advance.
						if(!skipadd )
						{
							s = s.replace( "  "," ");
							s= s.replace("#1#1#", "," );
							array[count] = s;
							count1 = count + 1;
						}
						else
							count1 = count;
					}
					else
					{
						if( bComma )
							s = strStart+s;
						else
							s = " " + s;

						s=TrimRight( s, " ");/*need to strip any slop*/
						// The recursion returns the next free slot after all combinations built on
						// this option.
						count1=expandAnswerWildcards(array,count,strEnd,s);
					}
					s=t.GetNext();
					// The loop ends once the option list is used up; an empty option mid-list is
					// not complete, so it continues.
					if( s.length()==0 &&  t.IsComplete() )
						return(count1);
					count=count1;
				}
		}
		else
		{
			if( bComma )
				s2 = s2 +"' "+  strPrefix;
			s2 = s2.trim();
			s2 = s2.replace( "  "," " );/* if might have been a ', comma', with nothing in between! */
			s2 = s2.replace( "#1#1#", "," );
			array[count] = s2;
			return(count + 1);
		}
	}//int expandAnswerWildcards(

	/**
	 * Method ExtractTokenizeOptions.
	 * @param lpszToSearchfor
	 * @param seps
	 * @return String
	 */
	public static final String ExtractTokenizeOptions(String lpszToSearchfor, String seps)
	{
		String 		strSep=seps;
		boolean bSepsOrChar;
		int 		arraycount,i;
		String[]	strArray;
		CStrTok		tok;
		String		pStrToken;
		
		// Cleanup of doubled separators runs only when '|' is among the separators.
		bSepsOrChar=(seps.indexOf( '|' )!=-1);
		/* Squeeze doubled separators into single ones */
		if(bSepsOrChar){
			lpszToSearchfor= lpszToSearchfor.replace( ",,", "," );
			lpszToSearchfor= lpszToSearchfor.replace( "||", "|" );
			lpszToSearchfor= Trim( lpszToSearchfor, "|" );
		}
		lpszToSearchfor =Trim( lpszToSearchfor, seps );
		// A dangling '[' at the end is dropped before the bracket test.
		lpszToSearchfor =TrimRight( lpszToSearchfor, "[" );
		// A list without brackets is returned after the trims only.
		if( lpszToSearchfor.indexOf( '[' )==-1 )
			return lpszToSearchfor;
		
		// Holds at most 60 expansions per name.
		strArray = new String[60];
		tok =  new CStrTok( lpszToSearchfor,seps );
		pStrToken = tok.GetFirst();
		lpszToSearchfor = "";
		
		do {
			if( pStrToken.indexOf( '[' )!=-1 )
			{
				arraycount = expandAnswerWildcards( strArray,0,pStrToken,"" );
				for( i=0;i<arraycount;i++ )
				{
					lpszToSearchfor=(lpszToSearchfor + strArray[i] + seps);
				}
			}
			else
			{
				lpszToSearchfor=(lpszToSearchfor+pStrToken + strSep);
			}
			pStrToken = tok.GetNext();
		}while(	( pStrToken!=null && pStrToken.length()>0 )   ); 
		// Removes the separator appended after the last name, then collapses doubled separators
		// and spaces next to them.
		lpszToSearchfor =TrimRight( lpszToSearchfor, seps );
		if(bSepsOrChar){
			lpszToSearchfor= lpszToSearchfor.replace( "||", "|" );
			lpszToSearchfor= lpszToSearchfor.replace( "| |", "|" );/* in case someone put | | */
			lpszToSearchfor= lpszToSearchfor.replace( " |", "|" );
		}else{
			lpszToSearchfor= lpszToSearchfor.replace( strSep+strSep, strSep );
			lpszToSearchfor= lpszToSearchfor.replace( strSep+" ", strSep );
			lpszToSearchfor= lpszToSearchfor.replace( " "+strSep, strSep );
		}
		return lpszToSearchfor;
	}


    /**
     * offset must lie between 0 and the buffer length, else StringBuffer.insert throws.
     */
    public static final String cInsertData( String buffer, int offset, String stringToInsert )
    {
		StringBuffer sb;
		
		sb= new StringBuffer(buffer);
		return(sb.insert( offset, stringToInsert ).toString());
    }

	
    /**
     * Removes length chars from offset; StringBuffer.replace clips an end past the buffer, but
     * offset must not exceed its length.
     */
    public static final String cDelete( String buffer, int offset, int length )
    {	
		StringBuffer sb;
		
		sb= new StringBuffer(buffer);
		return(sb.replace( offset, offset+length, "" ).toString());
	}

	/**
	 * Method cFindNumberMacroInSentence.
	 * @param output
	 * @param szContentText
	 * @param szMacro
	 * @param lastSearchPos
	 * @return int
	 */
    public static final int cFindNumberMacroInSentence(TokenRemainder output,String szContentText,String szMacro,
		int lastSearchPos)
    {
	// Reads numbers from szContentText from lastSearchPos on. Once as many numbers as the macro
	// has placeholders have been read, it fills the placeholders with the latest ones and looks
	// for the result anywhere in the text. It returns that index and sets output.strOutput, or -1.
	if( szContentText==null || szMacro==null )
		return -1;

	int nTextLength = szContentText.length();
        int numberStart = -1;
	int nAlphaCount=0;
	int nAlphaPrefix=0;
		int i;
	int len;
        int numberCounter = 0;
        int macroCount = 1;
		int	nMacroOffert1;
		int	nMacroOffert2;
		int	nMacroOffert3;
		int		j;
		int		k;
		int		alphaFound=0;

        String number3,number2, number1;
		number3=new String();
		number2=new String();
		number1=new String();
		String szMacroSearchText;

		// Each placeholder is 7 chars long, which is why 7 chars are deleted per placeholder
		// below.
		nMacroOffert1 =szMacro.indexOf( "$##.##$" );
		nMacroOffert2 =szMacro.indexOf( "$##.##$",nMacroOffert1+1 );
		if( nMacroOffert2 !=-1 )
			nMacroOffert3 =szMacro.indexOf( "$##.##$",nMacroOffert2+1 );
		else
			nMacroOffert3 =-1;
		if( nMacroOffert3 !=-1 )
			macroCount = 3;
		else if( nMacroOffert2 !=-1 )	
			macroCount = 2;
		// The '~' run sets how many letters must sit right before the number (run before the first
		// placeholder) or right after it.
		i = szMacro.indexOf( '~' );
		if( i !=-1	)
		{
			if( i < nMacroOffert1 )nAlphaPrefix = 1;
			while(	( i < szMacro.length()	) && ( szMacro.charAt(i) == '~'	) )
			{
				nAlphaCount++;
				i++;
			}
		}
	
        if (lastSearchPos < 0)lastSearchPos = 0;
		for( i=lastSearchPos;i< nTextLength;i++)
		{

			if( szContentText.charAt(i)>= '0' && szContentText.charAt(i)<= '9' )
			{
                if( numberStart == -1 )
                    numberStart = i;
			}
			else
			{
				// A '.' followed by a digit inside a number continues it, e.g. "3.50".
				if(		numberStart == -1 ||
						szContentText.charAt(i)!= '.'
               ||  szContentText.charAt(i+1)< '0'
               ||  szContentText.charAt(i+1)> '9'
				)
				{
					// A ':' followed by two digits continues it, e.g. "10:30", but only when the
					// macro has no letter marks.
					if(  numberStart == -1
               ||  nAlphaCount !=0
               ||  szContentText.charAt(i)!= ':'
               ||	( i + 2 ) >= nTextLength
               ||  szContentText.charAt(i + 1)< '0'
               ||  szContentText.charAt(i + 1)> '9'
               ||  szContentText.charAt(i + 2)< '0'
               ||  szContentText.charAt(i + 2)> '9'
					)
					{
						/* negative number parse */
						if(		numberStart == -1
               &&  szContentText.charAt(i  )== '-'
               &&  szContentText.charAt(i+1)>= '0'
               &&  szContentText.charAt(i+1)<= '9'
						)
						{
							/* //set the start of the number so move on through to closing */
							numberStart = i;
						}
						else if( numberStart != -1 )
						{
							// Any other char ends a number. Older numbers shift down, so number1
							// is the newest, number2 the one before and number3 the one before
							// that.
							if( numberCounter < macroCount )
								numberCounter++;
							if( macroCount == 3 )
								number3 = number2;
							if( macroCount >= 2 )
								number2 = number1;
							/* found number, reset the start */
							len = i - numberStart;
							if( nAlphaCount != 0 )
							{
								alphaFound = 0;
								if(		nAlphaPrefix != 0
										&&	(	numberStart - nAlphaCount ) >= 0
								)
								{
									j=numberStart-1;
									// The empty loop counts letters; k reaches 0 only when exactly
									// nAlphaCount letters border the number. E.g. "~$##.##$" with
									// " x12 " finds 'x', then the space, so number1 becomes "x12".
									for( k=nAlphaCount;k >= 0 && (
												szContentText.charAt(j) >= 'a'
                     &&  szContentText.charAt(j) <= 'z'
                     ||  szContentText.charAt(j) >= 'A'
                     &&  szContentText.charAt(j) <= 'Z'
										);k--,j-- )
									{
									}
									if( k == 0 )
									{
										numberStart	-= nAlphaCount;
										len		+= nAlphaCount;
										alphaFound		 = nAlphaCount;
									}
								}
								else if(		nAlphaPrefix == 0
											&&	(	i + nAlphaCount ) < nTextLength
								)
								{
									j=i;
									for( k=nAlphaCount;k >= 0 && (
												szContentText.charAt(j) >= 'a'
                     &&  szContentText.charAt(j) <= 'z'
                     ||  szContentText.charAt(j) >= 'A'
                     &&  szContentText.charAt(j) <= 'Z'
										);k--,j++ )
									{
									}
									if( k == 0 )
									{
										len		+= nAlphaCount;
										alphaFound		 = nAlphaCount;
									}
								}
							}
							number1 = szContentText.substring( numberStart,numberStart+len );
							numberStart = -1;
							// After the count is reached, each later number rebuilds the search
							// string from the latest numbers.
							if( numberCounter == macroCount )
							{
								szMacroSearchText = szMacro;
								/* found multiple, generate the macro text string */
								if( macroCount == 3 )
								{
									// Placeholders are replaced from last to first so earlier
									// offsets stay valid, and the last one gets the newest number.
									// E.g. "$##.##$ to $##.##$" with "from 3 to 5" builds "3 to
									// 5".
									szMacroSearchText = cDelete( szMacroSearchText,nMacroOffert3,7 );
									szMacroSearchText = cInsertData( szMacroSearchText, nMacroOffert3, number1 );
	

									szMacroSearchText = cDelete( szMacroSearchText,nMacroOffert2,7 );
									szMacroSearchText = cInsertData( szMacroSearchText, nMacroOffert2, number2 );
			

									szMacroSearchText = cDelete( szMacroSearchText,nMacroOffert1,7 );
									szMacroSearchText = cInsertData( szMacroSearchText, nMacroOffert1, number3 );
								}
								else if( macroCount == 2 )
								{
									szMacroSearchText = cDelete( szMacroSearchText,nMacroOffert2,7 );
									szMacroSearchText = cInsertData( szMacroSearchText, nMacroOffert2, number1 );
	

									szMacroSearchText = cDelete( szMacroSearchText,nMacroOffert1,7 );
									szMacroSearchText = cInsertData( szMacroSearchText, nMacroOffert1, number2 );
								}
								else
								{
									if( nAlphaPrefix != 0 )
									{
										// The letter marks are deleted too, so the letters read
										// with the number stand in their place.
										szMacroSearchText = cDelete( szMacroSearchText,nMacroOffert1 - alphaFound,alphaFound + 7 );
										szMacroSearchText = cInsertData( szMacroSearchText, nMacroOffert1 - alphaFound, number1 );
	
	
									}
									else
									{
										szMacroSearchText = cDelete( szMacroSearchText,nMacroOffert1,alphaFound + 7 );
										szMacroSearchText = cInsertData( szMacroSearchText, nMacroOffert1, number1 );
	
									}
								}
	
								/* find the macro text string in the phrase */
								int nFindOffset = szContentText.indexOf( szMacroSearchText );
								// The search covers the whole text from index 0, whatever
								// lastSearchPos was.
								if( nFindOffset != -1)
								{
									/* found a number, set phrase end and return */
									output.strOutput=szMacroSearchText;
									return nFindOffset;
								}
							}
						}
					}
				}
			}
		}// for(
	
		return -1;
	}

	/**
	 * Method FindOneStringOf.
	 * @param strText
	 * @param searchNames
	 * @param foundWord
	 * @param cSeparator
	 * @param lastSearchPos
	 * @return int
	 */
public static final int FindOneStringOf(
		String strText,
		String searchNames,
		TokenRemainder foundWord,
		String cSeparator,
		int lastSearchPos
		)
	{
		// Tries each name of the list in order and returns the padded-text index of the first name
		// found at or after lastSearchPos, with the matched word in foundWord.strOutput. List
		// order decides, not position in the text.
		int		i;
		int		pos = -1;
		String	s, s1, s2, psWord, wordSingle, cwdDouble;
		char	csep;
		char[] pBuffer;
		int len;
		int nStart = 0;

		if( strText==null || searchNames==null || "".equals(searchNames)  ) 	return -1;

		/* '\b' is the options separator, names holding it are not searched for */
		if( searchNames.indexOf( '\b' )!=-1 )
			return -1;

		// Only the first char of cSeparator splits names.
		wordSingle =	cSeparator.substring(0,1);
		csep =			cSeparator.charAt(0);
		cwdDouble =		wordSingle+" ";

		if( searchNames.indexOf( '[' )!=-1 )
		{
			/** Expand the bracketed options, pass in original names **/
			s=ExtractTokenizeOptions( searchNames, cSeparator );
		}
		else
		{
			// A separator followed by a space becomes a bare separator; one leading and one
			// trailing separator are stripped next.
			s1 =		 searchNames.replace( cwdDouble, wordSingle );
			s1 =	 s1.replace(  "| |","\n" );
			s1 =	 s1.replace( "\n\n","\n" );
			s1 =			s1.trim();/*  Trim search names */
			if( s1.length()==0 ) return -1;
			if( wordSingle.indexOf( ( s1.substring(0,1)))!=-1 )
				s1 = s1.substring(1);
			if( s1.length()>0 && wordSingle.indexOf( s1.substring(s1.length()-1,s1.length()))!=-1 )
				s1 = s1.substring(0,s1.length()-1); 
			s1 =			s1.trim();
			s =		s1.trim();	
		}

		// These flags are taken over the whole list, so the punctuation fallbacks apply to every
		// name once any name holds that mark.
		boolean hasNumber=(s.indexOf( "$##.##$" )!=-1);
		boolean hasComma=(s.indexOf( ',' )!=-1);
		boolean hasPeriod=(s.indexOf( '.' )!=-1);
		boolean hasParenth=(s.indexOf( ')' )!=-1);
		

		// Wrapping puts every name, first and last included, between two separators for the scan
		// below.
		s1 = cSeparator + s + cSeparator;	
					
		s2 =	" " + strText + " ";
		if( lastSearchPos == -1 ) lastSearchPos=0;
		
		/**------------------------------- Scan and tokenize for quick tests ---------------------------**/
		/* tokenize it!*/
		len = s1.length();
		pBuffer = s1.toCharArray();
		// Starts past the leading separator; nStart keeps the previous separator's index.
		for( i=1;i< len;i++)
		{
			if( csep == pBuffer[i] )
			{
				psWord = s1.substring( nStart+1,i );

				if( hasNumber && psWord.indexOf( "$##.##$" )!=-1 )
				{
					pos =				cFindNumberMacroInSentence(															foundWord,
																	s2,
																	psWord,
																	lastSearchPos );
					if( pos != -1 )
					{
						foundWord.strOutput =	foundWord.strOutput.trim();
						return pos;
					}
				}
				else
				{
					pos =		s2.indexOf( " "+psWord+" " ,lastSearchPos);
					if( pos == -1 )
					{
						if( hasPeriod)
						{
							// Fallback for a word followed by a period, which then becomes part of
							// foundWord.
							pos =		 s2.indexOf( " "+psWord+"."  ,lastSearchPos);
							if( pos != -1 )
							{
								/**  This way foundWord will contain the period **/
								psWord =		 psWord+".";
							}
						}
						if( pos == -1 && hasComma)
						{
							pos =	 s2.indexOf( " "+psWord+","  ,lastSearchPos );
							if( pos != -1 )
							{
								/**  This way foundWord will contain the comma **/
								psWord =			 psWord+",";
							}
						}
						if( pos == -1 && hasParenth)
						{
							// Fallback for "(word,"; the returned index is that of '(' in s2,
							// which is the word's index in the text.
							pos =		 s2.indexOf( "("+psWord+","  ,lastSearchPos );
							if( pos != -1 )
							{
								psWord =psWord+" ";
							}
						}
						if( pos != -1 && ( hasPeriod || hasComma || hasParenth ) )
						{
							psWord =			 psWord.trim();
						}
					}

					if( pos != -1 )
					{
						foundWord.strOutput = psWord;
						foundWord.strOutput =	foundWord.strOutput.trim();
						return pos ;
					}

				}
				nStart = i;

			}
		}// for(

		return -1;
	}//is nextToken one of names

	/**
	 * Method SearchMultipleOf.  
	 * @param lpszToSearch
	 * @param lpszToSearchFor
	 * @param which
	 * @param cSeparator
	 * @return int
	 */
	public static final int SearchMultipleOf(
		String 	lpszToSearch,
		String 	lpszToSearchFor, 
		TokenRemainder 	which,
		String 	cSeparator
	){
		// Each cumulative phrase of the query must be found at or after the end of the previous
		// match. It returns the last match index, with the last word found in which, or -1.
		TokenRemainder str;
		String[] strArray;
		int 	k,n=0,k1;
		int max;

		if(lpszToSearch==null)return -1;
		str=new TokenRemainder(lpszToSearchFor);
		TokenizeStringToArray(str,' ');
		strArray=str.strOutput.split("\b");
		k=-1;
		max=strArray.length;
		which.empty();
		for(k1=0;k1 < max;k1++)
		{
			k=					FindOneStringOf( 					lpszToSearch, 
																	strArray[k1],
																	which,
																	cSeparator, 
																	n );
			// k<n catches number-macro matches, whose search starts at the text's beginning and
			// can land before the previous match.
			if(k==-1 || k<n)
				return -1;
			n=k+which.strOutput.length();
		}
		// An empty text always yields -1, even if an empty name matched its padding.
		if( "".equals(lpszToSearch))
			k=-1;
		return k;
	}
	
/**
	* Method FindSpanAllStringeOf.
	* @param lpszToSearch
	* @param lpszToSearchFor
	* @param which
	* @param cSeparator
	* @return int
	*/
	public static final int FindSpanAllStringeOf(
		String 	lpszToSearch,
		String 	lpszToSearchFor,
		TokenRemainder 	which,
		String 	cSeparator
																	)
	{
		// Like SearchMultipleOf, but returns the first match index and puts the text from it to
		// the end of the last match in which.
		TokenRemainder str;
		String[] strArray;
		int 	k,n=-1,k1,nStart=-1;
		int max;
		str=new TokenRemainder(lpszToSearchFor);
		TokenizeStringToArray(str,' ');
		strArray=str.strOutput.split("\b");
		which.empty();
		k=-1;
		max=strArray.length;
		for(k1=0;k1 < max;k1++)
		{
			// str is reused as the found-word holder; its output was already split into strArray.
			k=					FindOneStringOf( 				lpszToSearch, 
					strArray[k1],
																	str,
																	cSeparator, 
																	n );
			if(k==-1 || k<n)
				return -1;
			n=k+str.strOutput.length();
			if( nStart==-1 )
			{
				nStart=k;
			}
		}
		// Span from the first match to the end of the last word found.
		which.strOutput=lpszToSearch.substring(nStart,(str.strOutput.length())+k);
		if( "".equals(lpszToSearch) )
			nStart=-1;
		return nStart;
	}
}
